/*
 * Fills placeholders in a .docx template and renders .docx files to PDF with one embedded font.
 * replaceWordTemplate reads the template fully into memory, walks body paragraphs, table-cell
 * paragraphs and the paragraphs and tables of every header and footer, sends each paragraph to
 * replaceInParagraph, then writes the result. convertWordToPdf takes the given font or the
 * configured default, resolves it through resolveFontPath, which tries the file system first and
 * then the classpath, and hands a ChineseFontProvider to the converter. replaceWordAndConvertToPdf
 * chains both steps through a uniquely named temporary .docx that it deletes afterwards.
 */
package org.nornenix;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import fr.opensagres.xdocreport.itext.extension.font.IFontProvider;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.nornenix.contract.ContractConfig;

/**
 * 文档处理工具类
 * 负责Word模板占位符替换和Word转PDF功能
 * 基于Apache POI和fr.opensagres poi-xwpf-converter-pdf
 *
 * 功能特性：
 * - Word模板占位符自动替换
 * - Word转PDF（支持中文字体）
 * - 替换+转PDF一步完成
 */
public final class DocumentProcessorUtils {

    private static final Logger logger = Logger.getLogger(DocumentProcessorUtils.class.getName());

    /** Temp copies of classpath fonts, by font path, so each font is copied once per JVM. */
    private static final Map<String, String> CLASSPATH_FONT_COPIES = new ConcurrentHashMap<>();

    private DocumentProcessorUtils() {
        // 禁止实例化工具类
        throw new UnsupportedOperationException("工具类不应该被实例化");
    }

    /**
     * 替换Word模板中的占位符
     *
     * @param templateStream 模板文件输入流
     * @param outputPath     输出文件路径
     * @param replaceParams  替换参数Map（键值对应 #{key} -> value）
     * @throws IOException IO异常
     */
    public static void replaceWordTemplate(InputStream templateStream, String outputPath,
                                          Map<String, String> replaceParams) throws IOException {
        // Every exception in this block, including runtime ones thrown by POI, is caught below and
        // rethrown as IOException with the cause attached.
        try {
            logger.info("开始替换文档占位符");

            // 1. 使用POI加载Word文档
            byte[] docBytes = toByteArray(templateStream);
            // toByteArray reads the caller's stream to the end and closes it, so the stream cannot
            // be reused after this call; the document is parsed from the in-memory copy.
            XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(docBytes));

            // 2. 遍历所有段落替换占位符
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                replaceInParagraph(paragraph, replaceParams);
            }

            // 3. 遍历所有表格中的段落替换占位符
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            replaceInParagraph(paragraph, replaceParams);
                        }
                    }
                }
            }

            // 4. 遍历页眉页脚替换占位符
            for (XWPFHeader header : document.getHeaderList()) {
                // Each header part is walked like the body: its own paragraphs first, then the
                // paragraphs directly inside its table cells.
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    replaceInParagraph(paragraph, replaceParams);
                }
                for (XWPFTable table : header.getTables()) {
                    for (XWPFTableRow row : table.getRows()) {
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                                replaceInParagraph(paragraph, replaceParams);
                            }
                        }
                    }
                }
            }

            // Footers get the same two passes as headers.
            for (XWPFFooter footer : document.getFooterList()) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    replaceInParagraph(paragraph, replaceParams);
                }
                for (XWPFTable table : footer.getTables()) {
                    for (XWPFTableRow row : table.getRows()) {
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                                replaceInParagraph(paragraph, replaceParams);
                            }
                        }
                    }
                }
            }

            logger.info("文档占位符替换完成，开始保存文件");

            // 5. 保存到输出路径
            File outputFile = new File(outputPath);
            // Missing parent directories are created first; a bare file name has no parent, so it
            // is written to the working directory.
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
                fos.flush();
            }

            document.close();
            logger.info("文件保存完成：" + outputPath);

        } catch (Exception e) {
            // Failures such as a missing template, an unreadable .docx or an unwritable output
            // path all end here and keep their original cause.
            logger.severe("替换Word模板出错: " + e.getMessage());
            throw new IOException("替换Word模板出错", e);
        }
    }

    /**
     * 替换Word模板中的占位符（文件路径版本）
     *
     * @param templatePath 模板文件路径
     * @param outputPath    输出文件路径
     * @param replaceParams 替换参数Map
     * @throws IOException IO异常
     */
    public static void replaceWordTemplate(String templatePath, String outputPath,
                                          Map<String, String> replaceParams) throws IOException {
        // The stream overload also closes fis, and closing a FileInputStream twice has no effect.
        try (FileInputStream fis = new FileInputStream(templatePath)) {
            replaceWordTemplate(fis, outputPath, replaceParams);
        }
    }

    /**
     * 替换段落中的占位符
     * Map的键即为要替换的完整占位符文本
     */
    private static void replaceInParagraph(XWPFParagraph paragraph, Map<String, String> replaceParams) {
        // 获取段落文本内容
        String paragraphText = paragraph.getText();
        // Paragraphs with no text, such as empty lines or paragraphs holding only images, are left
        // untouched.
        if (paragraphText == null || paragraphText.isEmpty()) {
            return;
        }

        // 检查是否包含任何占位符
        boolean containsPlaceholder = false;
        // This is a cheap check against the whole paragraph text, so paragraphs without any key
        // skip the run loop entirely; for example, "Party: #{name}" with key "#{name}" passes.
        for (String key : replaceParams.keySet()) {
            if (paragraphText.contains(key)) {
                containsPlaceholder = true;
                break;
            }
        }

        if (!containsPlaceholder) {
            return;
        }

        // 逐个run替换占位符（仅替换完整位于单个run内的占位符）
        // 注意：需要保持格式，只替换占位符文本
        List<XWPFRun> runs = paragraph.getRuns();

        // The check above sees the paragraph's joined text, but replacement works run by run, so
        // "#{name}" stored as the runs "#{na" and "me}" passes the check and still stays
        // unchanged.
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            // Only text position 0 of each run is read and rewritten; any further text segments in
            // the same run are not examined.
            String text = run.getText(0);

            if (text == null || text.isEmpty()) {
                continue;
            }

            boolean replaced = false;
            // Keys are applied one after another in the map's iteration order, so if the value for
            // "#{a}" is "#{b}", it is replaced again only when "#{b}" comes later. A null value
            // makes String.replace throw NullPointerException, which reaches the caller as
            // IOException.
            for (Map.Entry<String, String> entry : replaceParams.entrySet()) {
                String placeholder = entry.getKey();
                String value = entry.getValue();

                if (text.contains(placeholder)) {
                    text = text.replace(placeholder, value);
                    replaced = true;
                }
            }

            if (replaced) {
                // Writing back only changed runs, and only at position 0, keeps each run's
                // formatting properties as they were.
                run.setText(text, 0);
            }
        }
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
        logger.info("开始将Word转换为PDF: " + wordPath + " -> " + pdfPath);

        try (FileInputStream fis = new FileInputStream(wordPath)) {
            // 1. 加载Word文档
            XWPFDocument document = new XWPFDocument(fis);

            // 2. 配置PDF选项
            PdfOptions options = PdfOptions.create();

            // 3. 设置中文字体（未提供时使用配置中的默认字体）
            String effectiveFontPath = fontPath;
            // A blank string such as "  " is treated like null and falls back to the configured
            // default font path.
            if (effectiveFontPath == null || effectiveFontPath.trim().isEmpty()) {
                effectiveFontPath = ContractConfig.getInstance().getDefaultFontPath();
            }

            // resolveFontPath returns null instead of throwing; a missing font fails the
            // conversion below, as a PDF without the Chinese font would lose its Chinese text.
            String resolvedFontPath = resolveFontPath(effectiveFontPath);
            if (resolvedFontPath != null) {
                try {
                    // 使用自定义FontProvider设置中文字体
                    ChineseFontProvider fontProvider = new ChineseFontProvider(resolvedFontPath);
                    // Every font request during conversion goes to this provider, so all text is
                    // rendered with this single font.
                    options.fontProvider(fontProvider);
                    logger.info("字体设置完成: " + resolvedFontPath);
                } catch (Exception e) {
                    // A font file that exists but cannot be loaded fails the conversion likewise.
                    throw new IOException("字体设置失败: " + resolvedFontPath, e);
                }
            } else {
                throw new IOException("未找到可用字体: " + effectiveFontPath);
            }

            // 4. 转换为PDF
            File pdfFile = new File(pdfPath);
            if (pdfFile.getParentFile() != null && !pdfFile.getParentFile().exists()) {
                pdfFile.getParentFile().mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(pdfPath)) {
                // The converter renders the whole document straight into fos, using the font
                // provider set in options.
                PdfConverter.getInstance().convert(document, fos, options);
                fos.flush();
                logger.info("Word文档转换为PDF完成: " + pdfPath);
            }

            document.close();

        } catch (Exception e) {
            // The missing-font and font-load IOExceptions thrown above are caught here as well and
            // wrapped once more, so the caller sees "转换PDF失败" with the specific failure as its
            // cause.
            logger.severe("Word转换为PDF出错: " + e.getMessage());
            throw new IOException("转换PDF失败", e);
        }
    }

    /**
     * 将Word文档转换为PDF（使用默认字体路径）
     *
     * @param wordPath Word文件路径
     * @param pdfPath  PDF输出路径
     * @throws IOException IO异常或转换失败
     */
    public static void convertWordToPdf(String wordPath, String pdfPath) throws IOException {
        // Passing null makes the three-argument version use the configured default font path.
        convertWordToPdf(wordPath, pdfPath, null);
    }

    /**
     * 替换Word模板占位符并直接转换为PDF（单步完成）
     *
     * @param templatePath 模板文件路径
     * @param pdfPath      PDF输出路径
     * @param replaceParams 替换参数Map
     * @param fontPath     中文字体路径（可选，null则使用默认字体）
     * @throws IOException IO异常
     */
    public static void replaceWordAndConvertToPdf(String templatePath, String pdfPath,
                                                  Map<String, String> replaceParams, String fontPath)
            throws IOException {
        logger.info("开始执行模板替换并转换为PDF: " + templatePath + " -> " + pdfPath);

        // 创建临时Word文件
        String tempWordPath = System.getProperty("java.io.tmpdir") + File.separator +
                            "contract-utils" + File.separator + UUID.randomUUID() + ".docx";
        // The random UUID file name keeps concurrent calls from sharing a temp file; all of them
        // share the contract-utils folder under java.io.tmpdir.
        File tempDir = new File(tempWordPath).getParentFile();
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // The finally block runs whether replacement or conversion fails, and exceptions from
        // either step still reach the caller after cleanup.
        try {
            logger.info("创建临时Word文件: " + tempWordPath);

            // 1. 替换占位符
            replaceWordTemplate(templatePath, tempWordPath, replaceParams);

            // 2. 转换为PDF
            convertWordToPdf(tempWordPath, pdfPath, fontPath);

            logger.info("模板替换并转换为PDF完成");
        } finally {
            // 3. 删除临时文件
            try {
                // deleteIfExists also covers the case where replacement failed before the temp
                // file was created.
                Files.deleteIfExists(new File(tempWordPath).toPath());
                logger.info("临时Word文件已删除");
            } catch (IOException e) {
                // A failed delete is only logged, so it never replaces the result or exception of
                // the main steps.
                logger.warning("删除临时文件失败: " + e.getMessage());
            }
        }
    }

    /**
     * 替换Word模板占位符并直接转换为PDF（单步完成，使用默认字体）
     *
     * @param templatePath  模板文件路径
     * @param pdfPath       PDF输出路径
     * @param replaceParams 替换参数Map
     * @throws IOException IO异常
     */
    public static void replaceWordAndConvertToPdf(String templatePath, String pdfPath,
                                                  Map<String, String> replaceParams)
            throws IOException {
        // A null font path is resolved to the configured default by convertWordToPdf.
        replaceWordAndConvertToPdf(templatePath, pdfPath, replaceParams, null);
    }

    // ==================== 辅助方法 ====================

    /**
     * 解析字体路径
     * 优先以文件系统路径解析；找不到时再从classpath资源中解析（用于JAR内置字体）
     */
    private static String resolveFontPath(String fontPath) {
        // Any exception, including a null fontPath reaching new File, turns into a null result,
        // which convertWordToPdf reports as a missing font.
        try {
            File f = new File(fontPath);
            // A real file on disk takes priority over a classpath resource with the same name.
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }

            // A cached copy is reused only while its temp file still exists; otherwise the
            // resource is copied again.
            String copy = CLASSPATH_FONT_COPIES.get(fontPath);
            if (copy != null && new File(copy).isFile()) {
                return copy;
            }

            // Class-loader resource names carry no leading slash, so "/fonts/a.ttf" is retried as
            // "fonts/a.ttf".
            InputStream is = DocumentProcessorUtils.class.getClassLoader().getResourceAsStream(fontPath);
            if (is == null && fontPath.startsWith("/")) {
                is = DocumentProcessorUtils.class.getClassLoader().getResourceAsStream(fontPath.substring(1));
            }
            if (is == null) {
                return null;
            }

            // The font provider takes a file path, so a classpath font is copied to a temp file
            // once and reused by later calls. The file is removed when the JVM exits.
            File temp = File.createTempFile("contract-utils-font-", ".ttf");
            temp.deleteOnExit();

            try (FileOutputStream fos = new FileOutputStream(temp)) {
                // Copies in 8 KB chunks; the resource stream is closed in finally even if writing
                // fails.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } finally {
                is.close();
            }
            // The entry is added only after a complete copy, so a failed copy leaves no cache
            // entry and the next call tries again.
            CLASSPATH_FONT_COPIES.put(fontPath, temp.getAbsolutePath());
            return temp.getAbsolutePath();
        } catch (Exception e) {
            logger.warning("解析字体路径失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 输入流转字节数组
     */
    private static byte[] toByteArray(InputStream in) throws IOException {
        // Reads until end of stream with an 8 KB buffer; the stream is always closed, and an error
        // while closing is ignored so it cannot hide the data or the read error.
        try {
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            return baos.toByteArray();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 自定义字体提供者，用于支持中文PDF输出
     */
    private static class ChineseFontProvider implements IFontProvider {

        /**
         * Loaded once per provider and shared by every getFont call during a conversion.
         */
        private final BaseFont baseFont;

        /**
         * 构造函数
         *
         * @param fontPath 字体路径
         * @throws DocumentException PDF处理异常
         * @throws IOException I/O异常
         */
        public ChineseFontProvider(String fontPath) throws DocumentException, IOException {
            // IDENTITY_H addresses glyphs by their font index, which allows CJK text, and EMBEDDED
            // writes the font into the PDF so the text displays without that font being installed
            // on the reader's machine.
            this.baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }

        @Override
        public Font getFont(String familyName, String encoding, float size, int style, Color color) {
            try {
                // The requested family and encoding are ignored; only size, style and color are
                // taken from the request. If building the font throws, Helvetica with the same
                // size and style is returned instead, and the color is not applied.
                return new Font(baseFont, size, style, color);
            } catch (Exception e) {
                // 回退到默认字体
                return FontFactory.getFont(FontFactory.HELVETICA, size, style);
            }
        }
    }
}
