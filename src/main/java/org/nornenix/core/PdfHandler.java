package org.nornenix.core;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

/**
 * PDF处理器接口
 * 处理与PDF相关的操作，如添加印章、签名等
 */
public interface PdfHandler {
    
    /**
     * 向PDF文件添加印章
     * @param pdfPath PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param x X坐标
     * @param y Y坐标
     * @param page 页码(从1开始)
     * @throws IOException 如果处理过程中出现IO错误
     * @throws DocumentException 如果处理PDF文档时发生错误
     */
    void addSealToPdf(String pdfPath, String sealImagePath, String outputPdfPath, float x, float y, int page) 
            throws IOException, DocumentException;
    
    /**
     * 向PDF文件添加多个印章
     * @param pdfPath PDF文件路径
     * @param sealImagePaths 印章图片路径列表
     * @param outputPdfPath 输出PDF路径
     * @param positions 位置信息(x, y, page)
     * @throws IOException 如果处理过程中出现IO错误
     * @throws DocumentException 如果处理PDF文档时发生错误
     */
    void addMultipleSealsToPdf(String pdfPath, List<String> sealImagePaths, 
                              String outputPdfPath, List<Map<String, Object>> positions) 
            throws IOException, DocumentException;
    
    /**
     * 向PDF文件跨页添加骑缝章
     * @param pdfPath PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage 开始页(从1开始)
     * @param endPage 结束页(从1开始)
     * @param yPosition Y坐标
     * @throws IOException 如果处理过程中出现IO错误
     * @throws DocumentException 如果处理PDF文档时发生错误
     */
    void addCrossPaginationSeal(String pdfPath, String sealImagePath, String outputPdfPath,
                               int startPage, int endPage, Float yPosition) 
            throws IOException, DocumentException;
    
    /**
     * 为PDF添加数字签名
     * @param inputPdfPath 输入PDF路径
     * @param outputPdfPath 输出PDF路径
     * @param reason 签名原因
     * @param location 签名位置
     * @param visibleSignature 是否显示可见签名
     * @param signatureRect 签名区域矩形
     * @param signaturePage 签名页码
     * @throws GeneralSecurityException 如果签名过程中出现与安全相关的错误
     * @throws IOException 如果处理过程中出现IO错误
     * @throws DocumentException 如果处理PDF文档时发生错误
     */
    void signPdf(String inputPdfPath, String outputPdfPath, 
                String reason, String location,
                boolean visibleSignature, 
                Rectangle signatureRect,
                int signaturePage) 
            throws GeneralSecurityException, IOException, DocumentException;
    
    /**
     * 获取PDF文件的页数
     * @param pdfPath PDF文件路径
     * @return PDF文件页数
     * @throws IOException 如果处理过程中出现IO错误
     */
    int getPdfPageCount(String pdfPath) throws IOException;
    
    /**
     * 获取PDF文件指定页面的尺寸
     * @param pdfPath PDF文件路径
     * @param pageNumber 页码(从1开始)
     * @return 页面矩形尺寸
     * @throws IOException 如果处理过程中出现IO错误
     */
    Rectangle getPdfPageSize(String pdfPath, int pageNumber) throws IOException;
    
    /**
     * 确认PDF是否有效
     * @param pdfPath PDF文件路径
     * @return 如果是有效的PDF返回true，否则返回false
     */
    boolean isValidPdf(String pdfPath);
    
    /**
     * 设置默认字体路径
     * @param fontPath 字体路径
     */
    void setDefaultFontPath(String fontPath);
}
