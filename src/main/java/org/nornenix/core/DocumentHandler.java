package org.nornenix.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 文档处理器接口
 * 提供文档模板替换、格式转换等功能
 */
public interface DocumentHandler {
    
    /**
     * 使用模板替换文档占位符并保存为Word文件
     * @param templatePath 模板文件路径
     * @param outputPath 输出文件路径
     * @param data 替换数据
     * @throws IOException 如果处理过程中出现IO错误
     */
    void replaceTemplate(String templatePath, String outputPath, Map<String, String> data) throws IOException;
    
    /**
     * 使用模板输入流替换文档占位符并保存为Word文件
     * @param templateStream 模板输入流
     * @param outputPath 输出文件路径
     * @param data 替换数据
     * @throws IOException 如果处理过程中出现IO错误
     */
    void replaceTemplate(InputStream templateStream, String outputPath, Map<String, String> data) throws IOException;
    
    /**
     * 将Word文档转换为PDF文件
     * @param inputPath 输入Word文件路径
     * @param outputPdfPath 输出PDF文件路径
     * @param fontPath 字体路径
     * @throws IOException 如果转换过程中出现IO错误
     */
    void convertToPdf(String inputPath, String outputPdfPath, String fontPath) throws IOException;
    
    /**
     * 替换模板并转换为PDF
     * @param templatePath 模板路径
     * @param outputPdfPath 输出PDF路径
     * @param data 替换数据
     * @param fontPath 字体路径
     * @throws IOException 如果处理过程中出现IO错误
     */
    void replaceTemplateAndConvertToPdf(String templatePath, String outputPdfPath, Map<String, String> data, String fontPath) throws IOException;
    
    /**
     * 设置模板占位符前缀和后缀
     * @param prefix 前缀
     * @param suffix 后缀
     */
    void setTemplatePrefixSuffix(String prefix, String suffix);
    
    /**
     * 设置默认字体路径
     * @param fontPath 字体路径
     */
    void setDefaultFontPath(String fontPath);
}
