package org.nornenix;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.nornenix.contract.ContractConfig;
import org.nornenix.exception.PdfSignException;
import org.nornenix.exception.PdfValidationException;
import org.nornenix.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合同处理工具类
 * 提供Word模板占位符替换、PDF转换、印章添加等功能
 * 作为API的统一入口类
 *
 * 该类是一个门面类(Facade)，将功能委托给专门的处理类：
 * - StringUtil: 字符串处理
 * - PdfProcessorUtils: PDF处理
 * - DocumentProcessorUtils: 文档处理
 */
public final class ContractUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContractUtils.class);

    /**
     * 私有构造函数，防止实例化
     */
    private ContractUtils() {
        // 禁止实例化工具类
        throw new UnsupportedOperationException("工具类不应该被实例化");
    }

    // ==================== 配置管理 ====================

    /**
     * 从类路径加载默认配置文件(contract-utils.properties)到全局配置
     */
    public static void initConfigDefault() {
        ContractConfig.loadDefault();
    }

    /**
     * 从配置文件加载配置到全局配置
     *
     * @param configPath 配置文件路径
     */
    public static void initConfig(String configPath) {
        ContractConfig.loadFromFile(configPath);
    }

    /**
     * 从类路径资源加载配置到全局配置
     *
     * @param resourcePath 资源路径
     */
    public static void initConfigFromResource(String resourcePath) {
        ContractConfig.loadFromResource(resourcePath);
    }

    /**
     * 获取全局配置实例
     *
     * @return ContractConfig 实例
     */
    public static ContractConfig getConfig() {
        // Returns the shared instance. The methods here and in DocumentProcessorUtils read it
        // through ContractConfig.getInstance() on each call rather than caching values.
        return ContractConfig.getInstance();
    }

    /**
     * 创建配置构建器
     *
     * @return ContractConfig.Builder 实例
     */
    public static ContractConfig.Builder config() {
        return ContractConfig.builder();
    }

    // ==================== 文档处理方法 ====================

    /**
     * 替换Word模板中的占位符
     *
     * @param templatePath  模板文件路径
     * @param outputPath    输出文件路径
     * @param replaceParams 替换参数Map（键值对应 #{key} -> value）
     * @throws IOException IO异常
     */
    public static void replaceWordTemplate(String templatePath, String outputPath,
                                          Map<String, String> replaceParams) throws IOException {
        // Keys are matched as the complete placeholder text, and no delimiters are added here.
        // Only placeholders lying entirely within one formatting run are replaced; one split
        // across runs stays in the output unchanged. A missing template throws
        // FileNotFoundException before any processing.
        DocumentProcessorUtils.replaceWordTemplate(templatePath, outputPath, replaceParams);
    }

    /**
     * 从输入流替换Word模板中的占位符
     *
     * @param templateStream 模板文件输入流
     * @param outputPath     输出文件路径
     * @param replaceParams  替换参数Map（键值对应 #{key} -> value）
     * @throws IOException IO异常
     */
    public static void replaceWordTemplateFromStream(InputStream templateStream, String outputPath,
                                                     Map<String, String> replaceParams) throws IOException {
        // The stream is read fully into memory and then closed by the callee, also when reading
        // fails, so the caller must not reuse it. Every failure, including a null replacement
        // value, surfaces as an IOException that wraps the cause.
        DocumentProcessorUtils.replaceWordTemplate(templateStream, outputPath, replaceParams);
    }

    /**
     * 替换Word模板中的占位符（使用Object参数Map）
     * 自动将Object转换为String进行替换
     *
     * @param templatePath  模板文件路径
     * @param outputPath    输出文件路径
     * @param params        替换参数Map（值为Object，会自动转为String）
     * @param usePrefix     是否在key两边添加前缀和后缀（true: #{key}, false: 直接使用key）
     * @throws IOException IO异常
     */
    public static void replaceWordTemplateWithObjects(String templatePath, String outputPath,
                                                      Map<String, Object> params, boolean usePrefix) throws IOException {
        // 获取全局配置
        ContractConfig config = ContractConfig.getInstance();

        // 根据参数决定是否添加前后缀
        Map<String, String> stringParams;
        if (usePrefix) {
            // Prefix and suffix are read from the global config at call time, so a config change
            // between calls changes the produced keys. With usePrefix false, keys must already
            // equal the text written in the template.
            stringParams = StringUtil.objectMapToStringMap(params, true, config.getTemplatePrefix(), config.getTemplateSuffix());
        } else {
            stringParams = StringUtil.objectMapToStringMapNoPrefix(params);
        }

        // Keys and values are converted to strings before the template is opened, so a failure in
        // StringUtil is thrown before any file is touched.
        replaceWordTemplate(templatePath, outputPath, stringParams);
    }

    /**
     * 替换Word模板占位符（使用Object参数Map，使用前后缀）
     * 等同于 replaceWordTemplateWithObjects(templatePath, outputPath, params, true)
     *
     * @param templatePath  模板文件路径
     * @param outputPath    输出文件路径
     * @param params        替换参数Map（值为Object，会自动转为String）
     * @throws IOException IO异常
     */
    public static void replaceWordTemplateWithObjects(String templatePath, String outputPath,
                                                      Map<String, Object> params) throws IOException {
        // 默认使用前后缀
        replaceWordTemplateWithObjects(templatePath, outputPath, params, true);
    }

    /**
     * 将Word文档转换为PDF
     * 需要提供中文字体路径以支持中文显示
     *
     * @param wordPath Word文件路径
     * @param pdfPath  PDF输出路径
     * @param fontPath 中文字体路径（字体文件，如msyh.ttf的路径）
     * @throws IOException IO异常或转换失败
     */
    public static void convertWordToPdf(String wordPath, String pdfPath, String fontPath) throws IOException {
        // A null or blank fontPath falls back to the configured default. A font that cannot be
        // found or loaded fails the conversion with IOException.
        DocumentProcessorUtils.convertWordToPdf(wordPath, pdfPath, fontPath);
    }

    /**
     * 将Word文档转换为PDF（使用默认字体路径）
     *
     * @param wordPath Word文件路径
     * @param pdfPath  PDF输出路径
     * @throws IOException IO异常或转换失败
     */
    public static void convertWordToPdf(String wordPath, String pdfPath) throws IOException {
        DocumentProcessorUtils.convertWordToPdf(wordPath, pdfPath);
    }

    /**
     * 替换Word模板占位符并直接转换为PDF（单步完成）
     *
     * @param templatePath  模板文件路径
     * @param pdfPath       PDF输出路径
     * @param replaceParams 替换参数Map（键值对应 #{key} -> value）
     * @param fontPath      中文字体路径（可选，如msyh.ttf的路径，null则使用默认字体）
     * @throws IOException IO异常
     */
    public static void replaceAndConvertToPdf(String templatePath, String pdfPath,
                                             Map<String, String> replaceParams, String fontPath) throws IOException {
        // The filled template goes to a temporary .docx under the system temp directory. Its
        // deletion is attempted afterwards, even when replacement or conversion fails.
        DocumentProcessorUtils.replaceWordAndConvertToPdf(templatePath, pdfPath, replaceParams, fontPath);
    }

    /**
     * 替换Word模板占位符并直接转换为PDF（使用默认字体路径）
     *
     * @param templatePath  模板文件路径
     * @param pdfPath       PDF输出路径
     * @param replaceParams 替换参数Map（键值对应 #{key} -> value）
     * @throws IOException IO异常
     */
    public static void replaceAndConvertToPdf(String templatePath, String pdfPath,
                                             Map<String, String> replaceParams) throws IOException {
        // null selects the configured default font.
        replaceAndConvertToPdf(templatePath, pdfPath, replaceParams, null);
    }

    /**
     * 替换Word模板占位符并转换为PDF（使用Object参数Map）
     * 自动将Object转换为String进行替换
     *
     * @param templatePath  模板文件路径
     * @param pdfPath       PDF输出路径
     * @param params        替换参数Map（值为Object，会自动转为String）
     * @param usePrefix     是否在key两边添加前缀和后缀（true: #{key}, false: 直接使用key）
     * @param fontPath      中文字体路径（可选，如msyh.ttf的路径，null则使用默认字体）
     * @throws IOException IO异常
     */
    public static void replaceAndConvertToPdfWithObjects(String templatePath, String pdfPath,
                                                          Map<String, Object> params,
                                                          boolean usePrefix,
                                                          String fontPath) throws IOException {
        // 获取全局配置
        ContractConfig config = ContractConfig.getInstance();

        // 根据参数决定是否添加前后缀
        Map<String, String> stringParams;
        if (usePrefix) {
            // Same key handling as replaceWordTemplateWithObjects. Both copies must stay in step,
            // or the Word and PDF paths will match different placeholders.
            stringParams = StringUtil.objectMapToStringMap(params, true, config.getTemplatePrefix(), config.getTemplateSuffix());
        } else {
            stringParams = StringUtil.objectMapToStringMapNoPrefix(params);
        }

        // A null fontPath is passed on and later resolved to the configured default font.
        replaceAndConvertToPdf(templatePath, pdfPath, stringParams, fontPath);
    }

    /**
     * 替换Word模板占位符并转换为PDF（使用Object参数Map，使用默认配置）
     * 等同于 replaceAndConvertToPdfWithObjects(templatePath, pdfPath, params, true, null)
     *
     * @param templatePath  模板文件路径
     * @param pdfPath       PDF输出路径
     * @param params        替换参数Map（值为Object，会自动转为String）
     * @throws IOException IO异常
     */
    public static void replaceAndConvertToPdfWithObjects(String templatePath, String pdfPath,
                                                          Map<String, Object> params) throws IOException {
        // 默认使用前后缀和默认字体
        replaceAndConvertToPdfWithObjects(templatePath, pdfPath, params, true, null);
    }

    // ==================== PDF处理方法 ====================

    /**
     * 在PDF指定位置添加印章
     *
     * @param pdfPath       PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param x             X坐标
     * @param y             Y坐标
     * @param page          目标页码（从1开始）
     * @throws IOException       IO异常
     * @throws DocumentException 文档处理异常
     */
    public static void addSealToPdf(String pdfPath, String sealImagePath, String outputPdfPath,
                                    float x, float y,
                                    int page) throws IOException, DocumentException {
        PdfProcessorUtils.addSealToPdf(pdfPath, sealImagePath, outputPdfPath,
            x, y, page);
    }

    /**
     * 批量添加印章到多个页面
     *
     * @param pdfPath        PDF文件路径
     * @param sealImagePaths 印章图片路径列表
     * @param outputPdfPath  输出PDF路径
     * @param positions      位置信息列表
     * @throws IOException       IO异常
     * @throws DocumentException 文档处理异常
     */
    public static void addMultipleSealsToPdf(String pdfPath, List<String> sealImagePaths,
                                             String outputPdfPath, List<Map<String, Object>> positions)
            throws IOException, DocumentException {
        PdfProcessorUtils.addMultipleSealsToPdf(pdfPath, sealImagePaths, outputPdfPath, positions);
    }

    /**
     * 在跨页处添加半印章效果
     *
     * @param pdfPath       PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage     起始页码（从1开始）
     * @param endPage       结束页码（从1开始）
     * @param yPosition     印章的Y位置（可为null）
     * @throws IOException       IO异常
     * @throws DocumentException 文档处理异常
     */
    public static void addCrossPaginationSeal(String pdfPath, String sealImagePath, String outputPdfPath,
                                             int startPage, int endPage, Float yPosition)
            throws IOException, DocumentException {
        PdfProcessorUtils.addCrossPaginationSeal(pdfPath, sealImagePath, outputPdfPath,
            startPage, endPage, yPosition);
    }

    /**
     * 在跨页处添加半印章效果（自动检测）
     *
     * @param pdfPath       PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @throws IOException       IO异常
     * @throws DocumentException 文档处理异常
     */
    public static void addCrossPaginationSealAuto(String pdfPath, String sealImagePath, String outputPdfPath)
            throws IOException, DocumentException {
        // Fixed arguments: start page 1, end page 0 and no Y position. Their meaning is decided by
        // PdfProcessorUtils.addCrossPaginationSeal.
        PdfProcessorUtils.addCrossPaginationSeal(pdfPath, sealImagePath, outputPdfPath, 1, 0, null);
    }

    /**
     * 使用iText签章签名PDF
     *
     * @param inputPdfPath    输入PDF路径
     * @param outputPdfPath   输出PDF路径
     * @param reason          签名原因
     * @param location        签名位置
     * @param visibleSignature 是否可见签名
     * @param signatureRect   签名区域（当可见签名时）
     * @param signaturePage   签名页码
     * @throws GeneralSecurityException 安全异常
     * @throws IOException              IO异常
     * @throws DocumentException        文档异常
     */
    public static void signPdf(String inputPdfPath, String outputPdfPath,
                              String reason, String location,
                              boolean visibleSignature, Rectangle signatureRect,
                              int signaturePage)
            throws GeneralSecurityException, IOException, DocumentException {
        PdfProcessorUtils.signPdf(inputPdfPath, outputPdfPath, reason, location,
            visibleSignature, signatureRect, signaturePage);
    }

    /**
     * 使用iText签章签名PDF（使用默认配置）
     * 等同于 signPdf(inputPdfPath, outputPdfPath, reason, location, false, null, 1)
     *
     * @param inputPdfPath  输入PDF路径
     * @param outputPdfPath 输出PDF路径
     * @param reason        签名原因
     * @param location      签名位置
     * @throws GeneralSecurityException 安全异常
     * @throws IOException              IO异常
     * @throws DocumentException        文档异常
     */
    public static void signPdfInvisible(String inputPdfPath, String outputPdfPath,
                                       String reason, String location)
            throws GeneralSecurityException, IOException, DocumentException {
        // Invisible signing on page 1 needs no rectangle, so null is passed.
        signPdf(inputPdfPath, outputPdfPath, reason, location, false, null, 1);
    }

    /**
     * 使用PKCS12证书签名PDF（数字签名）
     *
     * @param inputPdfPath         输入PDF路径
     * @param outputPdfPath        输出PDF路径
     * @param pkcs12Path           PKCS12证书文件路径
     * @param pkcs12Password       PKCS12证书密码
     * @param reason               签名原因
     * @param location             签名位置
     * @param visibleSignature     是否可见签名
     * @param signatureRect        签名区域
     * @param signaturePage        签名页码
     * @param certificationLevel   认证级别
     * @throws PdfSignException 数字签名异常
     */
    public static void signPdfWithPKCS12(String inputPdfPath, String outputPdfPath,
                                        String pkcs12Path, String pkcs12Password,
                                        String reason, String location,
                                        boolean visibleSignature, Rectangle signatureRect,
                                        int signaturePage,
                                        int certificationLevel) throws PdfSignException {
        // Unlike signPdf, all failures arrive as the single checked PdfSignException.
        PdfProcessorUtils.signPdfWithPKCS12(inputPdfPath, outputPdfPath, pkcs12Path,
            pkcs12Password, reason, location, visibleSignature, signatureRect,
            signaturePage, certificationLevel);
    }

    /**
     * 验证PDF的数字签名
     *
     * @param pdfPath PDF文件路径
     * @return true表示签名有效，false表示签名无效或没有签名
     * @throws PdfValidationException PDF验证异常
     */
    public static boolean verifyPdfSignatures(String pdfPath) throws PdfValidationException {
        return PdfProcessorUtils.verifyPdfSignatures(pdfPath);
    }

    /**
     * 获取PDF页数
     *
     * @param pdfPath PDF文件路径
     * @return 页数
     * @throws IOException IO异常
     */
    public static int getPdfPageCount(String pdfPath) throws IOException {
        return PdfProcessorUtils.getPdfPageCount(pdfPath);
    }

    /**
     * 获取PDF页面大小
     *
     * @param pdfPath    PDF文件路径
     * @param pageNumber 页码（从1开始）
     * @return 页面矩形区域
     * @throws IOException IO异常
     */
    public static Rectangle getPdfPageSize(String pdfPath, int pageNumber) throws IOException {
        return PdfProcessorUtils.getPdfPageSize(pdfPath, pageNumber);
    }

    /**
     * 验证PDF文件是否有效
     *
     * @param pdfPath PDF文件路径
     * @return true表示有效，false表示无效
     */
    public static boolean isValidPdf(String pdfPath) {
        // Declares no checked exception and reports problems only through the returned boolean.
        return PdfProcessorUtils.isValidPdf(pdfPath);
    }

    /**
     * 将PDF转换为图片
     *
     * @param pdfPath     PDF文件路径
     * @param outputDir   输出目录
     * @param imageFormat 图片格式（png, jpg等）
     * @return 生成的图片文件路径列表
     * @throws IOException IO异常
     */
    public static List<String> convertPdfToImages(String pdfPath, String outputDir,
                                                  String imageFormat) throws IOException {
        return PdfProcessorUtils.convertPdfToImages(pdfPath, outputDir, imageFormat);
    }

    /**
     * 将PDF转换为图片（使用默认图片格式）
     *
     * @param pdfPath   PDF文件路径
     * @param outputDir 输出目录
     * @return 生成的图片文件路径列表
     * @throws IOException IO异常
     */
    public static List<String> convertPdfToImages(String pdfPath, String outputDir) throws IOException {
        return PdfProcessorUtils.convertPdfToImages(pdfPath, outputDir);
    }

    // ==================== 工具方法 ====================

    /**
     * 将金额数字转换为中文大写金额
     *
     * @param amount 金额数字
     * @return 人民币中文大写金额
     */
    public static String formatAmountToChinese(double amount) {
        return StringUtil.formatAmountToChinese(amount);
    }

    /**
     * 生成输出文件路径（自动添加前缀）
     *
     * @param originalPath 原始文件路径
     * @return 添加前缀后的输出路径
     */
    public static String generateOutputPath(String originalPath) {
        // The prefix is read from the global config on each call, so generated names follow
        // whatever setting is current at that moment.
        String prefix = ContractConfig.getInstance().getOutputFilePrefix();
        // A null or empty prefix returns originalPath as given, even a null one. With a non-empty
        // prefix, a null originalPath throws NullPointerException at lastIndexOf.
        if (prefix == null || prefix.isEmpty()) {
            return originalPath;
        }

        // 获取文件名（不包含路径）
        int lastSeparatorIndex = Math.max(originalPath.lastIndexOf('/'), originalPath.lastIndexOf('\\'));
        // Both '/' and '\' count as separators and the later one wins, so a mixed path like
        // C:\docs/out\a.pdf splits just before a.pdf. With no separator the whole string is the
        // file name, so prefix signed_ turns a.pdf into signed_a.pdf.
        if (lastSeparatorIndex == -1) {
            // 没有路径分隔符，直接在文件名前添加前缀
            return prefix + originalPath;
        }

        // 有路径分隔符，在文件名部分添加前缀
        String path = originalPath.substring(0, lastSeparatorIndex + 1);
        // The directory part keeps its trailing separator. With prefix signed_, /data/out/a.pdf
        // becomes /data/out/ + signed_ + a.pdf = /data/out/signed_a.pdf. A path ending in a
        // separator gets the prefix alone as its file name.
        String fileName = originalPath.substring(lastSeparatorIndex + 1);
        return path + prefix + fileName;
    }
}
