/*
 * Fills a Word (.docx) template by replacing every occurrence of each map key with its value, and
 * converts .docx files to PDF with all text drawn in one embedded font. replaceTemplate walks body
 * paragraphs, table cells, and header and footer paragraphs and tables, sending each paragraph
 * through replaceInParagraph before writing the result. convertToPdf opens the Word file, installs
 * ChineseFontProvider and renders through PdfConverter. replaceTemplateAndConvertToPdf chains the
 * two through a temporary .docx that is removed afterwards. Apart from the font path, all state is
 * per call.
 */
package org.nornenix.core.impl;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import fr.opensagres.xdocreport.itext.extension.font.IFontProvider;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.nornenix.core.DocumentHandler;
import org.nornenix.exception.DocumentProcessException;
import org.nornenix.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordDocumentHandler implements DocumentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WordDocumentHandler.class);

    /**
     * Stored only through setTemplatePrefixSuffix. replaceInParagraph matches map keys exactly as
     * given, so any delimiters around a placeholder must be part of each key.
     */
    private String templatePrefix = StringUtil.DEFAULT_PREFIX;
    private String templateSuffix = StringUtil.DEFAULT_SUFFIX;
    /**
     * Used when convertToPdf receives no font. setDefaultFontPath rejects null and empty input, so
     * this field is never null or empty.
     */
    private String defaultFontPath = "static/default.ttf";

    @Override
    public void replaceTemplate(InputStream templateStream, String outputPath, Map<String, String> replaceParams) throws IOException {
        try {
            LOGGER.info("开始替换文档占位符");

            // 打开Word文档
            OPCPackage opcPackage = OPCPackage.open(templateStream);
            XWPFDocument document = new XWPFDocument(opcPackage);

            // 替换段落中的文本
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                replaceInParagraph(paragraph, replaceParams);
            }

            // 替换表格中的文本
            for (XWPFTable table : document.getTables()) {
                // Every paragraph of every cell is visited, so placeholders inside table cells are
                // replaced the same way as those in body paragraphs.
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            replaceInParagraph(paragraph, replaceParams);
                        }
                    }
                }
            }

            // 替换页眉中的文本
            for (XWPFHeader header : document.getHeaderList()) {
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

            // 替换页脚中的文本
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

            LOGGER.info("文档占位符替换完成，开始保存文件");

            // 确保输出目录存在
            File outputFile = new File(outputPath);
            // This creates missing parent folders of the output file. A bare file name has no
            // parent, so nothing is created.
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
                fos.flush();
            }

            document.close();
            opcPackage.close();

            LOGGER.info("文件保存完成：{}", outputPath);

        } catch (Exception e) {
            LOGGER.error("替换Word模板出错: {}", e.getMessage(), e);
            throw new DocumentProcessException("替换Word模板出错", e);
        }
    }

    @Override
    public void replaceTemplate(String templatePath, String outputPath, Map<String, String> replaceParams) throws IOException {
        // A missing template file fails here, outside the wrapped try of the stream overload. It
        // therefore reaches the caller as a plain FileNotFoundException, not
        // DocumentProcessException.
        try (InputStream inputStream = new FileInputStream(templatePath)) {
            replaceTemplate(inputStream, outputPath, replaceParams);
        }
    }

    @Override
    public void convertToPdf(String sourcePath, String pdfPath, String fontPath) throws IOException {
        LOGGER.info("开始将Word转换为PDF: {} -> {}", sourcePath, pdfPath);

        try {
            // 打开Word文档
            try (FileInputStream fis = new FileInputStream(sourcePath)) {
                XWPFDocument document = new XWPFDocument(fis);

                PdfOptions options = PdfOptions.create();

                // 使用指定的字体，未指定时使用默认字体
                if (fontPath == null || fontPath.isEmpty()) {
                    fontPath = defaultFontPath;
                }
                if (fontPath != null && !fontPath.isEmpty()) {
                    // A bad font path fails the conversion, which is reported as
                    // DocumentProcessException.
                    try {
                        // The provider answers every font request from the converter with this
                        // single font. Headings, body text and table text therefore all render in
                        // it.
                        ChineseFontProvider fontProvider = new ChineseFontProvider(fontPath);
                        options.fontProvider(fontProvider);
                        LOGGER.info("中文字体设置完成");
                    } catch (Exception e) {
                        // This IOException is caught again by the outer catch and becomes
                        // DocumentProcessException.
                        throw new IOException("字体设置失败: " + fontPath, e);
                    }
                }

                // 确保输出目录存在
                File pdfFile = new File(pdfPath);
                if (pdfFile.getParentFile() != null && !pdfFile.getParentFile().exists()) {
                    pdfFile.getParentFile().mkdirs();
                }

                // 保存PDF
                try (FileOutputStream fos = new FileOutputStream(pdfPath)) {
                    PdfConverter.getInstance().convert(document, fos, options);
                    fos.flush();
                    LOGGER.info("Word文档转换为PDF完成: {}", pdfPath);
                }

                document.close();
            }

        } catch (Exception e) {
            LOGGER.error("Word转换为PDF出错: {}", e.getMessage(), e);
            throw new DocumentProcessException("转换PDF失败", e);
        }
    }

    @Override
    public void replaceTemplateAndConvertToPdf(String templatePath, String pdfPath, Map<String, String> replaceParams, String fontPath) throws IOException {
        LOGGER.info("开始执行模板替换并转换为PDF: {} -> {}", templatePath, pdfPath);

        // 创建临时Word文件 - 使用系统临时目录
        String tempWordPath = System.getProperty("java.io.tmpdir") + File.separator + "contract-utils" + File.separator + UUID.randomUUID() + ".docx";

        // 确保临时目录存在
        File tempDir = new File(tempWordPath).getParentFile();
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        try {
            LOGGER.info("创建临时Word文件: {}", tempWordPath);

            // 第一步：替换模板占位符
            replaceTemplate(templatePath, tempWordPath, replaceParams);

            // 第二步：转换为PDF
            convertToPdf(tempWordPath, pdfPath, fontPath);

            LOGGER.info("模板替换并转换为PDF完成");

        } finally {
            // 清理临时文件
            try {
                // This runs whether or not replacement or conversion failed, so no temporary .docx
                // is left behind. Only the PDF at pdfPath remains. A failed delete is logged and
                // does not hide the original exception.
                Files.deleteIfExists(new File(tempWordPath).toPath());
                LOGGER.info("临时Word文件已删除");
            } catch (IOException e) {
                LOGGER.warn("删除临时文件失败: {}", e.getMessage());
            }
        }
    }

    @Override
    public void setTemplatePrefixSuffix(String prefix, String suffix) {
        // Each value is applied on its own. A null or empty argument keeps the current prefix or
        // suffix rather than clearing it.
        if (prefix != null && !prefix.isEmpty()) {
            this.templatePrefix = prefix;
            LOGGER.info("设置模板前缀: {}", prefix);
        }
        if (suffix != null && !suffix.isEmpty()) {
            this.templateSuffix = suffix;
            LOGGER.info("设置模板后缀: {}", suffix);
        }
    }

    @Override
    public void setDefaultFontPath(String fontPath) {
        if (fontPath != null && !fontPath.isEmpty()) {
            this.defaultFontPath = fontPath;
            LOGGER.info("设置默认字体路径: {}", fontPath);
        }
    }

    /**
     * Replaces placeholders that Word may have split across several runs. For example, runs "Dear
     * ${na" and "me}" join to "Dear ${name}", which a run-by-run replace would never match.
     */
    private void replaceInParagraph(XWPFParagraph paragraph, Map<String, String> replaceParams) {
        // paragraph.getText() joins the text of all runs, so this skip and the key check below see
        // the paragraph as a reader would.
        if (paragraph == null || paragraph.getText().isEmpty()) {
            return;
        }

        String text = paragraph.getText();
        List<XWPFRun> runs = paragraph.getRuns();

        // 检查文本中是否包含需要替换的内容
        boolean needsReplacement = false;
        for (String key : replaceParams.keySet()) {
            if (text.contains(key)) {
                needsReplacement = true;
                break;
            }
        }

        // Paragraphs with no key are left untouched and keep their run structure and formatting.
        // Only paragraphs that contain a key are merged below.
        if (!needsReplacement) {
            return;
        }

        // 合并所有runs的文本
        if (runs.size() > 0) {
            // Only the first text segment of each run is read. A first run with no text starts the
            // buffer empty instead of appending "null".
            String firstText = runs.get(0).getText(0);
            StringBuilder sb = new StringBuilder(firstText != null ? firstText : "");
            // 索引始终停留在1，每次删除后后面的run前移
            for (int i = 1; i < runs.size(); ) {
                XWPFRun run = runs.get(i);
                if (run.getText(0) != null) {
                    sb.append(run.getText(0));
                }
                // 删除其他run，只保留第一个
                paragraph.removeRun(i);
            }

            // 替换文本
            String combinedText = sb.toString();
            // Entries are applied in the map's iteration order on the growing result. With keys
            // "${a}" → "${b}" and "${b}" → "x", the text "${a}" ends as "x" only if "${a}" is
            // processed first.
            for (Map.Entry<String, String> entry : replaceParams.entrySet()) {
                String placeholder = entry.getKey();
                String value = entry.getValue();
                // A null value erases the placeholder instead of inserting the text "null".
                combinedText = combinedText.replace(placeholder, value != null ? value : "");
            }

            // 设置新文本到第一个run
            runs.get(0).setText(combinedText, 0);
        }
    }

    /**
     * 中文字体提供器
     */
    private static class ChineseFontProvider implements IFontProvider {

        /**
         * Loaded once per conversion and shared by every getFont call. IDENTITY_H with EMBEDDED
         * writes the glyphs as Unicode and embeds the font in the PDF, so viewers do not need it
         * installed.
         */
        private final BaseFont baseFont;

        /**
         * Any load failure is rethrown as DocumentProcessException. convertToPdf catches it and
         * fails the conversion.
         */
        public ChineseFontProvider(String fontPath) throws DocumentException, IOException {
            try {
                this.baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            } catch (Exception e) {
                throw new DocumentProcessException("字体加载失败", e);
            }
        }


        @Override
        public Font getFont(String familyName, String encoding, float size, int style, Color color) {
            try {
                return new Font(baseFont, size, style, color);
            } catch (Exception e) {
                // 降级
                return FontFactory.getFont(FontFactory.HELVETICA, size, style);
            }
        }
    }
}
