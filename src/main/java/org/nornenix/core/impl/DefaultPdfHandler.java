/*
 * Stamps seal images onto PDF pages, signs PDFs with a freshly generated key, and reads page
 * counts, page sizes and validity, using the iText-style PdfReader and PdfStamper classes. Each
 * writing method follows the same path: create the output folder, open the source with a
 * PdfReader, wrap it in a PdfStamper writing to the output path, draw or sign, then close the
 * stamper before the reader. Any exception inside these methods is logged and rethrown as
 * PdfProcessException with the original as its cause. The instance field holds only a font path,
 * so the handler keeps no per-document state between calls.
 */
package org.nornenix.core.impl;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.nornenix.PdfProcessorUtils;
import org.nornenix.core.PdfHandler;
import org.nornenix.exception.PdfProcessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF处理器默认实现类
 * 处理PDF相关操作，如添加印章、数字签名等
 */
public class DefaultPdfHandler implements PdfHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPdfHandler.class);
    
    /**
     * 默认字体路径
     */
    private String defaultFontPath = "static/default.ttf";
    
    /**
     * 初始化BouncyCastle提供者
     * The static block registers the BouncyCastle provider once, when this class is loaded.
     */
    static {
        // 添加BouncyCastle安全提供者
        Security.addProvider(new BouncyCastleProvider());
    }
    
    /**
     * Places one seal with its lower-left corner at (x, y) in PDF user space, where the origin is
     * the bottom-left of the page, on the 1-based page number given.
     */
    @Override
    public void addSealToPdf(String pdfPath, String sealImagePath, String outputPdfPath, float x, float y, int page) 
            throws IOException, DocumentException {
        LOGGER.info("开始添加印章到PDF: {} -> {}", pdfPath, outputPdfPath);
        
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            // Creates missing parent folders so the FileOutputStream below can open the output; a
            // bare file name has no parent and skips this step.
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            
            // 加载印章图片
            Image image = Image.getInstance(sealImagePath);
            
            // 使用PdfReader读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);
            
            // 创建PdfStamper用于修改PDF
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 设置印章位置和大小
            image.setAbsolutePosition(x, y);
            // scaleToFit keeps the image's aspect ratio, so a 300x150 seal becomes 100x50 points,
            // not 100x100.
            image.scaleToFit(100, 100);
            
            // 将印章添加到指定页面
            PdfContentByte content = stamper.getOverContent(page);
            content.addImage(image);
            
            // 关闭文件和资源
            stamper.close();
            // The stamper must be closed first, because closing it writes the modified document to
            // the output stream.
            reader.close();
            
            LOGGER.info("印章添加完成");
        } catch (Exception e) {
            LOGGER.error("添加印章出错: {}", e.getMessage(), e);
            // Wraps every failure, including a missing image, an unreadable PDF or a bad page
            // number.
            throw new PdfProcessException("添加印章失败", e);
        }
    }
    
    /**
     * Pairs images and positions by index; each position map needs "x", "y" and "page", and may
     * carry "width" and "height".
     */
    @Override
    public void addMultipleSealsToPdf(String pdfPath, List<String> sealImagePaths, 
                                    String outputPdfPath, List<Map<String, Object>> positions) 
            throws IOException, DocumentException {
        LOGGER.info("开始添加多个印章到PDF: {} -> {}", pdfPath, outputPdfPath);
        
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            // Same folder creation as in addSealToPdf.
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            
            // 使用PdfReader读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);
            
            // 创建PdfStamper用于修改PDF
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 逐个添加印章
            for (int i = 0; i < sealImagePaths.size() && i < positions.size(); i++) {
                // The loop stops at the shorter list, so three images with two positions give two
                // seals and the third image is never loaded.
                String sealImagePath = sealImagePaths.get(i);
                Map<String, Object> position = positions.get(i);
                
                // 加载印章图片
                Image image = Image.getInstance(sealImagePath);
                
                // 提取位置信息
                float x = Float.parseFloat(position.get("x").toString());
                // Values are read through toString, so the number 120 and the text "120" both
                // work; a missing key throws and the whole call fails.
                float y = Float.parseFloat(position.get("y").toString());
                int pageNum = Integer.parseInt(position.get("page").toString());
                
                // 提取尺寸信息（如果有）
                float width = position.containsKey("width") ? Float.parseFloat(position.get("width").toString()) : 100;
                float height = position.containsKey("height") ? Float.parseFloat(position.get("height").toString()) : 100;
                
                // 设置印章位置和大小
                image.setAbsolutePosition(x, y);
                // Without "width" or "height" the box is 100x100, matching the single-seal method.
                image.scaleToFit(width, height);
                
                // 将印章添加到指定页面
                PdfContentByte content = stamper.getOverContent(pageNum);
                // All seals are drawn on the same stamper, so one output file receives every seal
                // before it is written.
                content.addImage(image);
                
                LOGGER.info("添加第{}个印章到第{}页，位置({}, {})", i+1, pageNum, x, y);
            }
            
            // 关闭文件和资源
            stamper.close();
            reader.close();
            
            LOGGER.info("多个印章添加完成");
        } catch (Exception e) {
            LOGGER.error("添加多个印章出错: {}", e.getMessage(), e);
            throw new PdfProcessException("添加多个印章失败", e);
        }
    }
    
    /**
     * Splits one seal across a run of pages by shifting it further right on each page, so only a
     * slice of the image shows on each page's right edge.
     */
    @Override
    public void addCrossPaginationSeal(String pdfPath, String sealImagePath, String outputPdfPath,
                                     int startPage, int endPage, Float yPosition) 
            throws IOException, DocumentException {
        LOGGER.info("开始添加骑缝印章到PDF: {} -> {}", pdfPath, outputPdfPath);
        
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }
            
            // 使用PdfReader读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);
            
            // 获取PDF实际总页数
            int totalPagesInPdf = reader.getNumberOfPages();
            
            // 确保结束页不超过PDF实际页数
            if (endPage <= 0 || endPage > totalPagesInPdf) {
                // An end page of zero, a negative one or one past the last page means "up to the
                // last page": with 8 pages, endPage 0 or 12 becomes 8.
                endPage = totalPagesInPdf;
                LOGGER.info("结束页码调整为PDF总页数: {}", endPage);
            }
            
            // 确保开始页至少为1
            if (startPage <= 0) {
                // A start page of zero or less becomes page 1.
                startPage = 1;
                LOGGER.info("开始页码调整为: {}", startPage);
            }
            
            // 如果开始页大于结束页，则交换它们
            if (startPage > endPage) {
                // Swaps a reversed range: start 5 and end 3 become start 3 and end 5, with the new
                // end capped at the page count.
                LOGGER.warn("开始页码({})大于结束页码({}), 交换它们", startPage, endPage);
                int temp = startPage;
                startPage = endPage;
                endPage = Math.min(temp, totalPagesInPdf);
            }
            
            // 计算需要盖章的总页数
            int pagesToStamp = endPage - startPage + 1;
            
            // 如果只有一页，骑缝章无法生效，改为普通章
            if (pagesToStamp <= 1) {
                // With one page there is nothing to split, so the stamp goes through addSealToPdf
                // instead; a failure there is wrapped again by this method's catch block.
                LOGGER.warn("只有一页需要盖章，无法实现骑缝效果，将使用普通印章");
                
                // 获取页面尺寸
                Rectangle pageSize = reader.getPageSize(startPage);
                // Example for an A4 page of 595x842 points with no yPosition: the seal goes to x
                // 545 and y 421.
                float pageWidth = pageSize.getWidth();
                float pageHeight = pageSize.getHeight();
                
                // 计算X坐标（靠右）
                float xPosition = pageWidth - 50;
                
                // 计算Y坐标（居中或者用传入值）
                float yPos = yPosition != null ? yPosition : (pageHeight / 2);
                
                // 调用普通盖章方法
                reader.close();
                // The reader is closed just before this call because addSealToPdf opens the source
                // file again with its own reader.
                addSealToPdf(pdfPath, sealImagePath, outputPdfPath, xPosition, yPos, startPage);
                return;
            }
            
            // 创建PdfStamper用于修改PDF
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 加载印章图片
            Image sealImage = Image.getInstance(sealImagePath);
            
            // 计算印章宽度
            float sealWidth = sealImage.getWidth();
            // The image's own size in points is used here; unlike the other methods, this one does
            // not scale the seal.
            float sealHeight = sealImage.getHeight();
            
            // 每页印章宽度（假设每页占印章宽度的相等部分）
            float sealWidthPerPage = sealWidth / pagesToStamp;
            
            // 遍历每一页进行盖章
            for (int pageNum = startPage; pageNum <= endPage; pageNum++) {
                // 获取页面尺寸
                Rectangle pageSize = reader.getPageSize(pageNum);
                // Page size is read for each page, so pages of mixed sizes each get their own
                // right edge and vertical centre.
                float pageWidth = pageSize.getWidth();
                float pageHeight = pageSize.getHeight();
                
                // 计算Y坐标（居中或者用传入值）
                float yPos = yPosition != null ? yPosition : (pageHeight / 2);
                
                // 创建印章副本
                Image pageImage = Image.getInstance(sealImage);
                
                // 计算X坐标（靠右）
                float xPosition = pageWidth - ((pageNum - startPage + 1) * sealWidthPerPage);
                
                // 如果超出页面边界则调整
                if (xPosition < 0) {
                    // Keeps the seal from starting left of the page when slices add up past the
                    // page width.
                    xPosition = 0;
                }
                
                // 设置印章位置
                pageImage.setAbsolutePosition(xPosition, yPos - (sealHeight / 2));
                
                // 将印章添加到当前页
                PdfContentByte contentByte = stamper.getOverContent(pageNum);
                // Example: a 200-point seal over pages 1 to 4 gives 50 points per page; on
                // 595-point-wide pages the x values are 545, 495, 445 and 395, so page 1 shows the
                // seal's left slice and page 4 shows its right slice.
                contentByte.addImage(pageImage);
                
                // yPos is centred on the seal by subtracting half its height above, so the given
                // or default y marks the seal's middle, not its bottom edge.
                LOGGER.info("添加骑缝印章到第{}页, 位置({}, {})", pageNum, xPosition, yPos);
            }
            
            // 关闭文件和资源
            stamper.close();
            reader.close();
            
            LOGGER.info("骑缝印章添加完成");
        } catch (Exception e) {
            LOGGER.error("添加骑缝印章出错: {}", e.getMessage(), e);
            throw new PdfProcessException("添加骑缝印章失败", e);
        }
    }
    
    /**
     * Signs with a new 2048-bit RSA key pair and a self-signed chain built for it, so every call
     * signs with a different key.
     */
    @Override
    public void signPdf(String inputPdfPath, String outputPdfPath, 
                       String reason, String location,
                       boolean visibleSignature, 
                       Rectangle signatureRect,
                       int signaturePage) 
            throws GeneralSecurityException, IOException, DocumentException {
        LOGGER.info("开始为PDF添加数字签名: {} -> {}", inputPdfPath, outputPdfPath);
        
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                // Same folder creation as in the stamping methods.
                outputFile.getParentFile().mkdirs();
            }
            
            // 生成密钥对（实际应用中应该使用真实的证书）
            KeyPair keyPair = generateKeyPair();
            
            // 为密钥对生成自签名证书链
            Certificate[] chain = PdfProcessorUtils.createSelfSignedChain(keyPair);
            
            // 读取PDF文件
            PdfReader reader = new PdfReader(inputPdfPath);
            
            // 创建签名器
            PdfStamper stamper = PdfStamper.createSignature(reader, new FileOutputStream(outputPdfPath), '\0', null, true);
            
            // 获取签名外观
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            // Reason, location and the current time are stored in the signature dictionary; they
            // must be set before the stamper is closed, since closing performs the signing.
            appearance.setReason(reason);
            appearance.setLocation(location);
            appearance.setSignDate(Calendar.getInstance());
            
            // 如果需要显示可见签名
            if (visibleSignature && signatureRect != null) {
                // A visible box is drawn only when it is asked for and a rectangle is given; a
                // null field name lets the library name the signature field itself.
                appearance.setVisibleSignature(signatureRect, signaturePage, null);
            }
            // The private key and chain are attached here; the signature itself is computed when
            // the stamper is closed.
            appearance.setCrypto(keyPair.getPrivate(), chain, null, PdfSignatureAppearance.WINCER_SIGNED);
            
            // 关闭文件和资源
            stamper.close();
            reader.close();
            
            LOGGER.info("PDF数字签名添加完成");
        } catch (Exception e) {
            LOGGER.error("添加数字签名出错: {}", e.getMessage(), e);
            throw new PdfProcessException("添加数字签名失败", e);
        }
    }
    
    /**
     * 重载方法，提供默认参数
     * @param inputPdfPath 输入PDF路径
     * @param outputPdfPath 输出PDF路径
     * @param reason 签名原因
     * @param location 签名位置
     * @throws GeneralSecurityException 如果签名过程中出现与安全相关的错误
     * @throws IOException 如果处理过程中出现IO错误
     * @throws DocumentException 如果处理PDF文档时发生错误
     */
    public void signPdf(String inputPdfPath, String outputPdfPath, String reason, String location) 
            throws GeneralSecurityException, IOException, DocumentException {
        // 默认不显示可见签名
        signPdf(inputPdfPath, outputPdfPath, reason, location, false, null, 1);
    }
    
    /**
     * Opens the whole file to count pages and closes the reader before returning.
     */
    @Override
    public int getPdfPageCount(String pdfPath) throws IOException {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            int pageCount = reader.getNumberOfPages();
            reader.close();
            return pageCount;
        } catch (Exception e) {
            LOGGER.error("获取PDF页数出错: {}", e.getMessage(), e);
            throw new PdfProcessException("获取PDF页数失败", e);
        }
    }
    
    /**
     * pageNumber is 1-based, as in the stamping methods.
     */
    @Override
    public Rectangle getPdfPageSize(String pdfPath, int pageNumber) throws IOException {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            Rectangle pageSize = reader.getPageSize(pageNumber);
            reader.close();
            return pageSize;
        } catch (Exception e) {
            LOGGER.error("获取PDF页面尺寸出错: {}", e.getMessage(), e);
            throw new PdfProcessException("获取PDF页面尺寸失败", e);
        }
    }
    
    @Override
    public boolean isValidPdf(String pdfPath) {
        // Reports false instead of throwing, both for a missing file and for any read error.
        try {
            if (!Files.exists(new File(pdfPath).toPath())) {
                return false;
            }
            
            PdfReader reader = new PdfReader(pdfPath);
            int pages = reader.getNumberOfPages();
            reader.close();
            // A file that parses but has zero pages also counts as not valid.
            return pages > 0;
        } catch (Exception e) {
            LOGGER.error("PDF文件验证出错: {}", e.getMessage(), e);
            return false;
        }
    }
    
    @Override
    public void setDefaultFontPath(String fontPath) {
        // Null or empty paths are ignored, so the previous default font path stays in place.
        if (fontPath != null && !fontPath.isEmpty()) {
            this.defaultFontPath = fontPath;
            LOGGER.info("设置PDF处理器默认字体路径: {}", fontPath);
        }
    }
    
    /**
     * 生成RSA密钥对
     * @return KeyPair对象
     * @throws NoSuchAlgorithmException 如果算法不可用
     */
    private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        // RSA with a 2048-bit modulus, generated from scratch on each call.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }
}
