/*
 * Runs six configuration demos in a fixed order from main, each logging the settings it ends up
 * with. The first two demos initialise configuration from built-in defaults or a properties file.
 * The other four build a ContractConfig with the fluent builder and log values read back from the
 * returned object. Where the named template exists in the working directory, a demo produces an
 * output file through ContractUtils; where it does not, the demo logs a message and skips
 * generation.
 */
package org.nornenix.demo;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.nornenix.ContractUtils;
import org.nornenix.contract.ContractConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置功能演示示例
 * 演示如何使用配置文件和编程方式配置工具库
 */
public class ConfigDemo {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigDemo.class);

    public static void main(String[] args) {
        // All six demos share this one try block, so an exception thrown by any demo skips every
        // demo after it, and only the error log below reports it.
        try {
            // 示例1：使用默认配置
            demoDefaultConfig();

            // 示例2：使用配置文件
            demoConfigFile();

            // 示例3：使用编程方式配置
            demoProgrammaticConfig();

            // 示例4：使用自定义模板标记
            demoCustomTemplateMarkers();

            // 示例5：使用自定义字体
            demoCustomFont();

            // 示例6：使用文件前缀
            demoOutputFilePrefix();

        } catch (Exception e) {
            LOGGER.error("示例运行出错：", e);
        }
    }

    /**
     * 使用默认配置演示
     */
    private static void demoDefaultConfig() throws IOException {
        LOGGER.info("======= 示例1：使用默认配置 =======");

        // 使用默认配置初始化
        ContractUtils.initConfigDefault();

        // 获取当前配置
        ContractConfig config = ContractUtils.getConfig();
        // These three values are read back from getConfig() right after default initialisation,
        // giving a baseline to compare with the values the later demos log.
        LOGGER.info("当前模板前缀: {}", config.getTemplatePrefix());
        LOGGER.info("当前模板后缀: {}", config.getTemplateSuffix());
        LOGGER.info("当前默认字体: {}", config.getDefaultFontPath());

        // 准备数据
        Map<String, Object> params = new HashMap<>();
        params.put("companyName", "示例公司");
        // Values are passed as objects (a Date, a Double) rather than as preformatted strings, so
        // how they are rendered is left to replaceWordTemplateWithObjects.
        params.put("contractDate", new Date());
        params.put("amount", 10000.50);

        // 使用默认配置生成文档
        File templateFile = new File("contract-template.docx");
        // A relative File path resolves against the JVM working directory, not the classpath, so a
        // document is only written when the demo is started from the folder holding the template.
        if (templateFile.exists()) {
            ContractUtils.replaceWordTemplateWithObjects(
                    "contract-template.docx",
                    "output/contract-result.docx",
                    params
            );
            LOGGER.info("已使用默认配置生成文档: output/contract-result.docx");
        } else {
            LOGGER.info("模板文件不存在，跳过生成");
        }
    }

    /**
     * 使用配置文件演示
     */
    private static void demoConfigFile() {
        LOGGER.info("======= 示例2：使用配置文件 =======");

        // 从配置文件加载配置
        // 使用当前目录下的配置文件
        String configPath = "contract-utils.properties";
        File configFile = new File(configPath);

        // When the file exists in the working directory it is loaded by path and its values are
        // logged; otherwise the same name is tried as a classpath resource, and no values are
        // logged in that branch.
        if (configFile.exists()) {
            ContractUtils.initConfig(configPath);

            // 获取配置信息
            ContractConfig config = ContractUtils.getConfig();
            LOGGER.info("配置文件加载成功");
            LOGGER.info("模板前缀: {}", config.getTemplatePrefix());
            LOGGER.info("模板后缀: {}", config.getTemplateSuffix());
            LOGGER.info("默认字体: {}", config.getDefaultFontPath());
            LOGGER.info("输出文件前缀: {}", config.getOutputFilePrefix());
        } else {
            LOGGER.info("配置文件不存在，尝试从类路径资源加载");

            // 从资源文件加载
            ContractUtils.initConfigFromResource("contract-utils.properties");
            LOGGER.info("提示：要使用配置文件，请将src/main/resources/contract-utils.properties.example重命名为contract-utils.properties并进行自定义配置");
        }
    }

    /**
     * 使用编程方式配置演示
     */
    private static void demoProgrammaticConfig() throws IOException {
        LOGGER.info("======= 示例3：使用编程方式配置 =======");

        // 链式调用方式配置
        ContractConfig config = ContractUtils.config()
                .templatePrefix("${")
                .templateSuffix("}")
                .defaultFontPath("static/SimSun.ttf")
                .outputFilePrefix("processed_")
                .buildAndSetGlobal();

        // The logged values come from the object returned by buildAndSetGlobal, which here carries
        // all four builder options, including the "processed_" output prefix.
        LOGGER.info("已创建自定义配置:");
        LOGGER.info("模板前缀: {}", config.getTemplatePrefix());
        LOGGER.info("模板后缀: {}", config.getTemplateSuffix());
        LOGGER.info("默认字体: {}", config.getDefaultFontPath());
        LOGGER.info("输出文件前缀: {}", config.getOutputFilePrefix());

        // 使用自定义配置
        Map<String, Object> params = new HashMap<>();
        params.put("companyName", "编程配置公司");
        params.put("contractDate", new Date());

        // Only companyName and contractDate are supplied here, and the output path passed below is
        // written out in full.
        File templateFile = new File("contract-template-simple.docx");
        if (templateFile.exists()) {
            ContractUtils.replaceWordTemplateWithObjects(
                    "contract-template-simple.docx",
                    "output/contract-programmatic-config.docx",
                    params
            );
            LOGGER.info("已使用编程配置生成文档: output/contract-programmatic-config.docx");
        } else {
            LOGGER.info("模板文件不存在，跳过生成");
        }
    }

    /**
     * 使用自定义模板标记演示
     */
    private static void demoCustomTemplateMarkers() throws IOException {
        LOGGER.info("======= 示例4：使用不同的模板变量标记 =======");

        // 设置自定义模板标记
        ContractConfig config = ContractUtils.config()
                .templatePrefix("{")
                .templateSuffix("}")
                .buildAndSetGlobal();

        // SLF4J fills the two {} placeholders in order with the prefix and then the suffix, so
        // with these settings the message shows the marker pair "{" and "}".
        LOGGER.info("已设置自定义模板标记: {} 和 {}", config.getTemplatePrefix(), config.getTemplateSuffix());

        // 准备数据
        Map<String, Object> params = new HashMap<>();
        params.put("title", "自定义标记示例");
        // The value itself contains text shaped like the "{" and "}" markers set above.
        params.put("content", "这是使用{content}格式的模板变量");

        File templateFile = new File("template-simple-markers.docx");
        if (templateFile.exists()) {
            ContractUtils.replaceWordTemplateWithObjects(
                    "template-simple-markers.docx",
                    "output/result-custom-markers.docx",
                    params
            );
            LOGGER.info("已使用自定义模板标记生成文档: output/result-custom-markers.docx");
        } else {
            LOGGER.info("模板文件不存在，跳过生成");
        }
    }

    /**
     * 使用自定义字体演示
     */
    private static void demoCustomFont() throws IOException {
        LOGGER.info("======= 示例5：使用自定义字体 =======");

        // 设置自定义字体路径
        ContractConfig config = ContractUtils.config()
                .defaultFontPath("src/main/resources/static/default.ttf")
                .buildAndSetGlobal();

        // Only the font path is set in this builder chain.
        LOGGER.info("已设置自定义字体路径: {}", config.getDefaultFontPath());

        // 准备数据
        Map<String, String> params = new HashMap<>();
        // Unlike the other demos, this map is String-to-String and its keys carry the "{{" and
        // "}}" markers themselves. It goes to replaceAndConvertToPdf, which is given a .pdf output
        // path.
        params.put("{{title}}", "自定义字体示例");
        params.put("{{content}}", "这是使用自定义字体生成的PDF文档");

        // 生成PDF
        File templateFile = new File("template-pdf.docx");
        if (templateFile.exists()) {
            ContractUtils.replaceAndConvertToPdf(
                    "template-pdf.docx",
                    "output/result-custom-font.pdf",
                    params
            );
            LOGGER.info("已使用自定义字体生成PDF: output/result-custom-font.pdf");
        } else {
            LOGGER.info("模板文件不存在，跳过生成");
        }
    }

    /**
     * 使用文件前缀演示
     */
    private static void demoOutputFilePrefix() {
        LOGGER.info("======= 示例6：使用文件前缀 =======");

        // 设置输出文件前缀
        ContractConfig config = ContractUtils.config()
                .outputFilePrefix("FINAL_")
                .buildAndSetGlobal();

        LOGGER.info("已设置输出文件前缀: {}", config.getOutputFilePrefix());

        // 模拟文件路径处理
        String inputPath = "document.docx";
        // generateOutputPath is called here with a bare file name and below with a path that has
        // directories. Both results are logged next to their inputs, so the effect of the "FINAL_"
        // prefix on each form can be compared.
        String outputPath = ContractUtils.generateOutputPath(inputPath);

        LOGGER.info("原始路径: {}", inputPath);
        LOGGER.info("添加前缀后的路径: {}", outputPath);

        // 对于完整路径也一样
        inputPath = "output/reports/document.docx";
        outputPath = ContractUtils.generateOutputPath(inputPath);

        LOGGER.info("原始路径(带目录): {}", inputPath);
        LOGGER.info("添加前缀后的路径: {}", outputPath);
    }
}
