/*
 * Holds the contract tool's settings: placeholder delimiters, default font path, output file
 * prefix and date format. They live in one shared instance whose fields start at the built-in
 * defaults. The first getInstance call creates that instance and fills it from
 * contract-utils.properties, looking first in the working directory and then on the classpath.
 * loadFromFile and loadFromResource overwrite only the keys present in the properties they read,
 * so successive loads layer over one another. Builder makes a separate instance, which
 * buildAndSetGlobal can install as the shared one.
 */
package org.nornenix.contract;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合同配置类
 * 提供PDF合同生成工具的配置管理功能
 * 实现单例模式，确保全局配置一致性
 */
public class ContractConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContractConfig.class);
    
    /** 默认配置文件名 */
    private static final String DEFAULT_CONFIG_FILE = "contract-utils.properties";
    
    /** 默认模板占位符前缀 */
    private static final String DEFAULT_PREFIX = "{{";
    
    /** 默认模板占位符后缀 */
    private static final String DEFAULT_SUFFIX = "}}";
    
    /** 默认字体路径 */
    private static final String DEFAULT_FONT_PATH = "static/default.ttf";
    
    /** 默认输出文件前缀 */
    private static final String DEFAULT_OUTPUT_FILE_PREFIX = "";
    
    /** 默认日期格式 */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    
    /** 配置键 - 模板占位符前缀 */
    private static final String KEY_TEMPLATE_PREFIX = "contract.template.prefix";
    
    /** 配置键 - 模板占位符后缀 */
    private static final String KEY_TEMPLATE_SUFFIX = "contract.template.suffix";
    
    /** 配置键 - 默认字体路径 */
    private static final String KEY_DEFAULT_FONT_PATH = "contract.font.default.path";
    
    /** 配置键 - 输出文件前缀 */
    private static final String KEY_OUTPUT_FILE_PREFIX = "contract.output.file.prefix";
    
    /** 配置键 - 日期格式 */
    private static final String KEY_DATE_FORMAT = "contract.date.format";
    
    // 模板占位符前缀
    private String templatePrefix = DEFAULT_PREFIX;
    
    // 模板占位符后缀
    private String templateSuffix = DEFAULT_SUFFIX;
    
    // 默认字体路径
    private String defaultFontPath = DEFAULT_FONT_PATH;
    
    // 输出文件前缀
    private String outputFilePrefix = DEFAULT_OUTPUT_FILE_PREFIX;
    
    // 日期格式
    private String dateFormat = DEFAULT_DATE_FORMAT;
    
    // 单例实例
    private static volatile ContractConfig instance;
    
    // 是否已自动加载配置
    private static volatile boolean configAutoLoadAttempted = false;
    
    /**
     * 私有构造方法，禁止直接实例化
     */
    private ContractConfig() {
        // 私有构造方法，单例模式
    }
    
    /**
     * 获取配置单例实例
     * @return 配置实例
     */
    public static synchronized ContractConfig getInstance() {
        // The method is synchronized, so a second caller waits until the first has created the
        // instance and finished auto-loading it.
        if (instance == null) {
            // The instance is assigned before autoLoadConfig runs because the loaders it calls
            // invoke getInstance again on the same thread. The lock is reentrant, so those calls
            // get this object instead of creating a second one.
            instance = new ContractConfig();
            // 首次获取实例时尝试自动加载配置
            if (!configAutoLoadAttempted) {
                autoLoadConfig();
            }
        }
        return instance;
    }
    
    /**
     * 自动加载配置文件
     * 优先从工作目录加载默认配置文件，如果不存在则从类路径加载
     */
    private static void autoLoadConfig() {
        // Set before either source is tried, so the attempt counts even when both fail and the
        // defaults stay in place.
        configAutoLoadAttempted = true;
        
        // 首先尝试从工作目录加载
        Path workingDirConfig = Paths.get(DEFAULT_CONFIG_FILE);
        // A missing or unreadable file is skipped without an exception, and the search falls
        // through to the classpath.
        if (Files.isReadable(workingDirConfig)) {
            try {
                // loadFromFile handles IOException itself, so the catch below only sees unchecked
                // exceptions.
                loadFromFile(workingDirConfig.toString());
                LOGGER.info("已从工作目录自动加载配置文件: {}", workingDirConfig.toAbsolutePath());
                // Returning here means a working-directory file wins outright; a classpath copy
                // with the same name is not merged in.
                return;
            } catch (Exception e) {
                LOGGER.warn("从工作目录加载配置文件失败: {}", e.getMessage());
            }
        }
        
        // 然后尝试从类路径加载
        try (InputStream resourceStream = ContractConfig.class.getClassLoader()
                .getResourceAsStream(DEFAULT_CONFIG_FILE)) {
            // This stream only tests whether the resource exists; loadFromResource opens its own
            // stream, and this one is closed by the try-with-resources.
            if (resourceStream != null) {
                loadFromResource(DEFAULT_CONFIG_FILE);
                LOGGER.info("已从类路径自动加载配置文件: {}", DEFAULT_CONFIG_FILE);
                return;
            }
        } catch (Exception e) {
            // This catch also covers an IOException from closing the probe stream.
            LOGGER.warn("从类路径加载配置文件失败: {}", e.getMessage());
        }
        
        // 如果都找不到，使用默认配置
        LOGGER.info("未找到配置文件，使用默认配置");
    }
    
    /**
     * 从配置文件加载配置
     * @param configPath 配置文件路径
     * @return 配置实例
     */
    public static ContractConfig loadFromFile(String configPath) {
        // On a first call this triggers the auto-load, and this file's keys are then applied on
        // top of whatever it set.
        ContractConfig config = getInstance();
        Properties properties = new Properties();
        
        // A relative path resolves against the working directory. On IOException the instance is
        // returned unchanged and the error is only logged, never thrown.
        try (InputStream input = Files.newInputStream(Paths.get(configPath))) {
            properties.load(input);
            config.updateFromProperties(properties);
            LOGGER.info("从文件加载配置成功: {}", configPath);
            configAutoLoadAttempted = true; // 标记配置已加载
        } catch (IOException e) {
            LOGGER.error("加载配置文件失败: {}", e.getMessage(), e);
        }
        
        return config;
    }
    
    /**
     * 从资源加载配置
     * @param resourcePath 资源路径
     * @return 配置实例
     */
    public static ContractConfig loadFromResource(String resourcePath) {
        ContractConfig config = getInstance();
        Properties properties = new Properties();
        
        try (InputStream input = ContractConfig.class.getClassLoader()
                .getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null for a missing resource, which produces only a
            // warning and leaves every field as it was.
            if (input != null) {
                properties.load(input);
                config.updateFromProperties(properties);
                LOGGER.info("从资源加载配置成功: {}", resourcePath);
                configAutoLoadAttempted = true; // 标记配置已加载
            } else {
                LOGGER.warn("配置资源不存在: {}", resourcePath);
            }
        } catch (IOException e) {
            LOGGER.error("加载配置资源失败: {}", e.getMessage(), e);
        }
        
        return config;
    }
    
    /**
     * 加载默认配置
     * @return 配置实例
     */
    public static ContractConfig loadDefault() {
        // Reads only the classpath copy, never the working directory; if auto-load already applied
        // that resource, the same values are simply written again.
        return loadFromResource(DEFAULT_CONFIG_FILE);
    }
    
    /**
     * 从属性对象更新配置
     * @param properties 属性对象
     */
    private void updateFromProperties(Properties properties) {
        // 更新模板占位符前缀
        if (properties.containsKey(KEY_TEMPLATE_PREFIX)) {
            this.templatePrefix = properties.getProperty(KEY_TEMPLATE_PREFIX);
        }
        
        // 更新模板占位符后缀
        if (properties.containsKey(KEY_TEMPLATE_SUFFIX)) {
            this.templateSuffix = properties.getProperty(KEY_TEMPLATE_SUFFIX);
        }
        
        // 更新默认字体路径
        if (properties.containsKey(KEY_DEFAULT_FONT_PATH)) {
            this.defaultFontPath = properties.getProperty(KEY_DEFAULT_FONT_PATH);
        }
        
        // 更新输出文件前缀
        if (properties.containsKey(KEY_OUTPUT_FILE_PREFIX)) {
            this.outputFilePrefix = properties.getProperty(KEY_OUTPUT_FILE_PREFIX);
        }
        
        // 更新日期格式
        if (properties.containsKey(KEY_DATE_FORMAT)) {
            this.dateFormat = properties.getProperty(KEY_DATE_FORMAT);
        }
    }
    
    /**
     * 重置为默认配置
     */
    public void resetToDefaults() {
        // Changes whichever instance it is called on, including a Builder-made one, and does not
        // reread any file or touch the auto-load flag.
        this.templatePrefix = DEFAULT_PREFIX;
        this.templateSuffix = DEFAULT_SUFFIX;
        this.defaultFontPath = DEFAULT_FONT_PATH;
        this.outputFilePrefix = DEFAULT_OUTPUT_FILE_PREFIX;
        this.dateFormat = DEFAULT_DATE_FORMAT;
    }
    
    /**
     * 获取模板占位符前缀
     * @return 前缀
     */
    public String getTemplatePrefix() {
        return templatePrefix;
    }
    
    /**
     * 获取模板占位符后缀
     * @return 后缀
     */
    public String getTemplateSuffix() {
        return templateSuffix;
    }
    
    /**
     * 获取默认字体路径
     * @return 字体路径
     */
    public String getDefaultFontPath() {
        return defaultFontPath;
    }
    
    /**
     * 获取输出文件前缀
     * @return 输出文件前缀
     */
    public String getOutputFilePrefix() {
        return outputFilePrefix;
    }
    
    /**
     * 获取日期格式
     * @return 日期格式
     */
    public String getDateFormat() {
        return dateFormat;
    }
    
    /**
     * 创建配置构建器
     * @return 构建器实例
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * 配置构建器类
     */
    public static class Builder {
        private final ContractConfig config;
        
        private Builder() {
            // Created directly rather than through getInstance, so no file is read; any setter
            // left uncalled keeps its default.
            this.config = new ContractConfig();
        }
        
        /**
         * 设置模板占位符前缀
         * @param prefix 前缀
         * @return 构建器实例
         */
        public Builder templatePrefix(String prefix) {
            // The value is stored as given, null included; no check is made here.
            config.templatePrefix = prefix;
            return this;
        }
        
        /**
         * 设置模板占位符后缀
         * @param suffix 后缀
         * @return 构建器实例
         */
        public Builder templateSuffix(String suffix) {
            config.templateSuffix = suffix;
            return this;
        }
        
        /**
         * 设置默认字体路径
         * @param fontPath 字体路径
         * @return 构建器实例
         */
        public Builder defaultFontPath(String fontPath) {
            config.defaultFontPath = fontPath;
            return this;
        }
        
        /**
         * 设置输出文件前缀
         * @param prefix 输出文件前缀
         * @return 构建器实例
         */
        public Builder outputFilePrefix(String prefix) {
            config.outputFilePrefix = prefix;
            return this;
        }
        
        /**
         * 设置日期格式
         * @param format 日期格式
         * @return 构建器实例
         */
        public Builder dateFormat(String format) {
            config.dateFormat = format;
            return this;
        }
        
        /**
         * 构建配置实例
         * @return 配置实例
         */
        public ContractConfig build() {
            // Returns the same object on every call, so setter calls made on the builder
            // afterwards still change an already built config.
            return config;
        }
        
        /**
         * 构建并设置为全局配置
         * @return 配置实例
         */
        public ContractConfig buildAndSetGlobal() {
            // Replaces the shared instance; callers that already hold the earlier object from
            // getInstance keep using it and do not see these values.
            instance = this.config;
            // Keeps getInstance from auto-loading over these values.
            configAutoLoadAttempted = true; // 标记配置已加载
            return this.config;
        }
    }
}
