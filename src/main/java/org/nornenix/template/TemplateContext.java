package org.nornenix.template;

import java.io.IOException;
import java.util.Map;

import org.nornenix.template.strategy.TemplateRenderStrategy;

/**
 * 模板上下文类
 * 封装模板渲染所需的上下文信息
 */
public class TemplateContext {
    private TemplateRenderStrategy renderStrategy;
    private String templatePath;
    
    public TemplateContext(TemplateRenderStrategy renderStrategy, String templatePath) {
        this.renderStrategy = renderStrategy;
        this.templatePath = templatePath;
    }
    
    /**
     * 设置渲染策略
     *
     * @param renderStrategy 渲染策略
     * @return 当前上下文
     */
    public TemplateContext setRenderStrategy(TemplateRenderStrategy renderStrategy) {
        // Returns this so setters can be chained; fields are read only at render time, so a change
        // applies to the next render.
        this.renderStrategy = renderStrategy;
        return this;
    }
    
    /**
     * 设置模板路径
     *
     * @param templatePath 模板路径
     * @return 当前上下文
     */
    public TemplateContext setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        return this;
    }
    
    /**
     * 使用当前配置渲染模板为文档
     *
     * @param outputPath 输出路径
     * @param params 参数列表
     * @throws IOException 如果处理失败
     */
    public void render(String outputPath, Map<String,Object> params) throws IOException {
        // The constructor and setters accept null, so the strategy is checked here at render time;
        // templatePath gets no such check and goes to the strategy as is.
        if (renderStrategy == null) {
            throw new IllegalStateException("渲染策略未设置");
        }
        renderStrategy.render(templatePath, outputPath, params);
    }
    
    /**
     * 使用当前配置渲染模板为PDF
     *
     * @param pdfPath PDF输出路径
     * @param params 参数列表
     * @param fontPath 字体路径
     * @throws IOException 如果处理失败
     */
    public void renderToPdf(String pdfPath, Map<String,Object> params, String fontPath) throws IOException {
        if (renderStrategy == null) {
            throw new IllegalStateException("渲染策略未设置");
        }
        renderStrategy.renderToPdf(templatePath, pdfPath, params, fontPath);
    }

    public void renderToPdf(String pdfPath, Map<String,Object> params) throws IOException {
        // Passes null as fontPath; the strategy receives it unchanged.
        renderToPdf(pdfPath, params, null);
    }
}
