/*
 * Fills placeholders in a Word (.docx) template by plain text substitution and can convert a .docx
 * file to PDF. replaceWordTemplate opens the template, runs replaceInParagraph over every
 * paragraph in the body, body tables, headers and footers, then writes the result to outputPath.
 * convertWordToPdf renders a .docx through PdfConverter, optionally with one embedded font file
 * for all text. replaceWordAndConvertToPdf chains the two through a temporary .docx that it
 * deletes afterwards. Every failure reaches the caller as an IOException carrying the original
 * exception as its cause.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Keeps no per-call state in fields; the only field is the class-wide logger.
 */
public class DocumentProcessor {

    private static final Logger logger = Logger.getLogger(DocumentProcessor.class.getName());

    public void replaceWordTemplate(InputStream templateStream, String outputPath, Map<String, String> replaceParams)
            throws IOException {
        try {
            logger.info("开始替换文档占位符");

            OPCPackage opcPackage = OPCPackage.open(templateStream);

            XWPFDocument document = new XWPFDocument(opcPackage);

            // getParagraphs returns only paragraphs directly in the body, so paragraphs inside
            // table cells need the separate table walk below.
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                replaceInParagraph(paragraph, replaceParams);
            }

            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            replaceInParagraph(paragraph, replaceParams);
                        }
                    }
                }
            }

            // Headers and footers are separate document parts that the body lists do not reach, so
            // each one's paragraphs and tables are walked again.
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

            // getParentFile is null for a bare file name, in which case the file goes to the
            // working directory. The result of mkdirs is not checked; a directory that could not
            // be made surfaces as an exception from FileOutputStream.
            File outputFile = new File(outputPath);
            File outputDir = outputFile.getParentFile();
            if (outputDir != null && !outputDir.exists()) {
                outputDir.mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
                fos.flush();
            }

            // Reached only when writing succeeded; on any exception control jumps to the catch
            // below without these closes.
            document.close();
            opcPackage.close();

            logger.info("文件保存完成：" + outputPath);

        } catch (Exception e) {
            // Catches everything, IOException included, so callers always get a new IOException
            // with the real failure as its cause.
            logger.severe("替换Word模板出错: " + e.getMessage());
            throw new IOException("替换Word模板出错", e);
        }
    }

    /**
     * Opens templatePath and closes that stream after the stream-based overload returns or throws.
     */
    public void replaceWordTemplate(String templatePath, String outputPath, Map<String, String> replaceParams)
            throws IOException {
        try (FileInputStream fis = new FileInputStream(templatePath)) {
            replaceWordTemplate(fis, outputPath, replaceParams);
        }
    }

    /**
     * Replaces placeholders in one paragraph; keys of replaceParams are the exact placeholder
     * text, matched literally.
     */
    private void replaceInParagraph(XWPFParagraph paragraph, Map<String, String> replaceParams) {

        String paragraphText = paragraph.getText();
        if (paragraphText == null || paragraphText.isEmpty()) {
            return;
        }

        // Checks the joined text of the whole paragraph first, so paragraphs with no key at all
        // skip the run loop.
        boolean containsPlaceholder = false;
        for (String key : replaceParams.keySet()) {
            if (paragraphText.contains(key)) {
                containsPlaceholder = true;
                break;
            }
        }

        if (!containsPlaceholder) {
            return;
        }

        // Replacement works run by run; a placeholder split across runs is left unchanged.
        List<XWPFRun> runs = paragraph.getRuns();
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            // Only the first text element of each run is read and, below, rewritten; other text
            // elements in the same run stay unchanged.
            String text = run.getText(0);
            if (text == null || text.isEmpty()) {
                continue;
            }

            boolean replaced = false;

            // Keys are applied in map iteration order, and each replacement sees the text left by
            // the previous one. With {"{a}"→"{b}", "{b}"→"x"}, a run "{a}" becomes "x" if "{a}" is
            // visited first, otherwise "{b}". A null value makes String.replace throw
            // NullPointerException, which replaceWordTemplate wraps in an IOException.
            for (Map.Entry<String, String> entry : replaceParams.entrySet()) {
                String placeholder = entry.getKey();
                String value = entry.getValue();

                if (text.contains(placeholder)) {
                    text = text.replace(placeholder, value);
                    replaced = true;
                }
            }

            // Runs whose text did not change are left untouched.
            if (replaced) {
                run.setText(text, 0);
            }
        }
    }

    /**
     * With fontPath null the converter's default fonts are used; otherwise every font request is
     * served by ChineseFontProvider.
     */
    public void convertWordToPdf(String wordPath, String pdfPath, String fontPath) throws IOException {
        logger.info("开始将Word转换为PDF: " + wordPath + " -> " + pdfPath);

        try (FileInputStream fis = new FileInputStream(wordPath)) {
            XWPFDocument document = new XWPFDocument(fis);

            PdfOptions options = PdfOptions.create();

            if (fontPath != null) {
                try {
                    ChineseFontProvider fontProvider = new ChineseFontProvider(fontPath);
                    options.fontProvider(fontProvider);
                    logger.info("中文字体设置完成");
                } catch (Exception e) {
                    // This IOException is thrown inside the outer try, so the catch below wraps it
                    // once more, with this one as its cause.
                    throw new IOException("字体设置失败: " + fontPath, e);
                }
            }

            File pdfFile = new File(pdfPath);
            File pdfDir = pdfFile.getParentFile();
            if (pdfDir != null && !pdfDir.exists()) {
                pdfDir.mkdirs();
            }

            try (FileOutputStream fos = new FileOutputStream(pdfPath)) {
                PdfConverter.getInstance().convert(document, fos, options);
                fos.flush();
                logger.info("Word文档转换为PDF完成: " + pdfPath);
            }

            // Like the template method, the document is closed only on the success path.
            document.close();

        } catch (Exception e) {
            logger.severe("Word转换为PDF出错: " + e.getMessage());
            throw new IOException("转换PDF失败", e);
        }
    }

    /**
     * Converts without a custom font provider.
     */
    public void convertWordToPdf(String wordPath, String pdfPath) throws IOException {
        convertWordToPdf(wordPath, pdfPath, null);
    }

    public void replaceWordAndConvertToPdf(String templatePath, String pdfPath, Map<String, String> replaceParams,
            String fontPath) throws IOException {
        logger.info("开始执行模板替换并转换为PDF: " + templatePath + " -> " + pdfPath);

        // Builds a path like <tmpdir>/contract-utils/<random UUID>.docx; the random name keeps
        // separate calls from sharing a temporary file.
        String tempWordPath = System.getProperty("java.io.tmpdir") + File.separator +
                "contract-utils" + File.separator + UUID.randomUUID() + ".docx";

        File tempDir = new File(tempWordPath).getParentFile();
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        try {
            logger.info("创建临时Word文件: " + tempWordPath);
            replaceWordTemplate(templatePath, tempWordPath, replaceParams);

            convertWordToPdf(tempWordPath, pdfPath, fontPath);

            logger.info("模板替换并转换为PDF完成");

        } finally {
            // Runs after success or failure. A failed delete is only logged, so an exception from
            // the replace or convert step still reaches the caller unchanged.
            try {
                Files.deleteIfExists(new File(tempWordPath).toPath());
                logger.info("临时Word文件已删除");
            } catch (IOException e) {
                logger.warning("删除临时文件失败: " + e.getMessage());
            }
        }
    }

    /**
     * Same chain without a custom font.
     */
    public void replaceWordAndConvertToPdf(String templatePath, String pdfPath,
            Map<String, String> replaceParams) throws IOException {
        replaceWordAndConvertToPdf(templatePath, pdfPath, replaceParams, null);
    }

    /**
     * Ignores the requested family name and encoding: every font request gets the one loaded font
     * file, keeping only the requested size, style and color.
     */
    private static class ChineseFontProvider implements IFontProvider {
        private final BaseFont baseFont;

        public ChineseFontProvider(String fontPath) throws DocumentException, IOException {
            // IDENTITY_H with EMBEDDED stores the needed glyphs in the PDF, so the text renders
            // without that font installed where the PDF is opened.
            this.baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        }

        public Font getFont(String familyName, String encoding, float size, int style, Color color) {
            try {
                return new Font(baseFont, size, style, color);
            } catch (Exception e) {
                // If building the font fails, Helvetica with the same size and style is returned
                // instead, and the requested color is dropped.
                return FontFactory.getFont(FontFactory.HELVETICA, size, style);
            }
        }
    }
}
