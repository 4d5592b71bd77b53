package org.nornenix.template.strategy;

import java.io.IOException;
import java.util.Map;

/**
 * 模板渲染策略接口
 * 定义模板渲染的标准行为
 */
public interface TemplateRenderStrategy {
    
    /**
     * 渲染模板并输出到指定路径
     *
     * @param templatePath 模板路径
     * @param outputPath 输出路径
     * @param params 参数列表
     * @throws IOException 如果处理失败
     */
    void render(String templatePath, String outputPath, Map<String,Object> params) throws IOException;
    
    /**
     * 渲染模板并转换为PDF
     *
     * @param templatePath 模板路径
     * @param pdfPath PDF输出路径
     * @param params 参数列表
     * @param fontPath 字体路径
     * @throws IOException 如果处理失败
     */
    void renderToPdf(String templatePath, String pdfPath, Map<String,Object> params, String fontPath) throws IOException;
}
