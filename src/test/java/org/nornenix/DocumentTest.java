/*
 * Tests filling Word templates and converting them to PDF through each entry point: the
 * ContractUtils facade, the older DocumentProcessor, and the handlers from ContractHandlerFactory.
 * Templates come from TestFiles.docx and are filled from one shared values map, and assertFilled
 * checks that placeholders were replaced in the body, table, header and footer. Other tests cover
 * how errors reach the caller, object-valued parameters with configurable markers, and the
 * clean-up of the temporary font and Word files used for PDF conversion. The AfterEach hook
 * restores a default global config, because one test switches the markers.
 */
package org.nornenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornenix.core.DocumentHandler;
import org.nornenix.core.impl.WordDocumentHandler;
import org.nornenix.factory.ContractHandlerFactory;

/** Filling Word templates and converting them to PDF. */
class DocumentTest {

    /**
     * A fresh folder for each test, which holds that test's templates and outputs.
     */
    @TempDir
    Path dir;

    @AfterEach
    void restoreDefaultConfig() {
        ContractUtils.config().buildAndSetGlobal();
    }

    /**
     * Keys are whole placeholders with their markers, because the string-map methods match text
     * literally; there are five keys, and only name and amount appear in the body line.
     */
    private static Map<String, String> values() {
        Map<String, String> values = new HashMap<>();
        values.put("{{name}}", "李四");
        values.put("{{amount}}", "12.50");
        values.put("{{party}}", "王五");
        values.put("{{title}}", "租赁合同");
        values.put("{{code}}", "NO-7");
        return values;
    }

    /**
     * Only the body line is given here. assertFilled expects party, title after a header label and
     * code after a footer label, so the template that TestFiles.docx makes carries those
     * placeholders outside the body.
     */
    private String template() throws IOException {
        return TestFiles.docx(dir, "template.docx", "甲方：{{name}}，金额：{{amount}}");
    }

    /**
     * The final check for any remaining '{{' catches a placeholder left unreplaced anywhere, not
     * only the ones named above.
     */
    private static void assertFilled(String text) {
        assertTrue(text.contains("甲方：李四，金额：12.50"), text);
        assertTrue(text.contains("王五"), text);
        assertTrue(text.contains("页眉租赁合同"), text);
        assertTrue(text.contains("页脚NO-7"), text);
        assertFalse(text.contains("{{"), text);
    }

    @Test
    void fillsParagraphsTablesHeadersAndFooters() throws IOException {
        String out = dir.resolve("out/filled.docx").toString();
        ContractUtils.replaceWordTemplate(template(), out, values());
        assertFilled(TestFiles.docxText(out));
    }

    @Test
    void otherDoorsFillTheSameTemplate() throws IOException {
        String template = template();
        String fromStream = dir.resolve("stream.docx").toString();
        // The stream form reads the template from an open stream instead of a path, and its result
        // must match the path-based fill.
        ContractUtils.replaceWordTemplateFromStream(new FileInputStream(template), fromStream, values());
        String older = dir.resolve("older.docx").toString();
        new DocumentProcessor().replaceWordTemplate(template, older, values());
        String handler = dir.resolve("handler.docx").toString();
        ContractHandlerFactory.getWordDocumentHandler().replaceTemplate(template, handler, values());
        for (String out : new String[] {fromStream, older, handler}) {
            assertFilled(TestFiles.docxText(out));
        }
    }

    @Test
    void placeholderSplitAcrossRunsIsFilledOnlyByTheHandler() throws IOException {
        // The placeholder is split across runs as '{{na' and 'me}}'. ContractUtils leaves it as
        // text, which shows that it matches within single runs, while WordDocumentHandler replaces
        // it across the runs.
        File template = dir.resolve("split.docx").toFile();
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            XWPFParagraph paragraph = doc.createParagraph();
            paragraph.createRun().setText("甲方：{{na");
            paragraph.createRun().setText("me}}");
            paragraph.createRun().setText("。");
            doc.write(out);
        }
        String utils = dir.resolve("utils.docx").toString();
        ContractUtils.replaceWordTemplate(template.getPath(), utils, values());
        // trim drops the whitespace around the extracted text, so the comparison sees only the
        // paragraph.
        assertEquals("甲方：{{name}}。", TestFiles.docxText(utils).trim());

        String handler = dir.resolve("handler.docx").toString();
        new WordDocumentHandler().replaceTemplate(template.getPath(), handler, values());
        assertEquals("甲方：李四。", TestFiles.docxText(handler).trim());
    }

    @Test
    void templateErrorsReachTheCaller() throws IOException {
        String out = dir.resolve("out.docx").toString();
        // A missing template reaches the caller as FileNotFoundException itself, not wrapped in
        // another exception.
        assertThrows(FileNotFoundException.class,
                () -> ContractUtils.replaceWordTemplate(dir.resolve("missing.docx").toString(), out, values()));

        Map<String, String> nullValue = new HashMap<>();
        nullValue.put("{{name}}", null);
        // A null value fails inside the replacement and arrives as an IOException whose cause is
        // the NullPointerException.
        IOException wrapped = assertThrows(IOException.class,
                () -> ContractUtils.replaceWordTemplate(template(), out, nullValue));
        assertTrue(wrapped.getCause() instanceof NullPointerException);
    }

    @Test
    void fillsFromObjectsWithConfiguredMarkers() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-08");
        Map<String, Object> params = new HashMap<>();
        params.put("name", "李四");
        params.put("amount", 10000.5);
        params.put("count", 3);
        params.put("signed", true);
        params.put("date", date);
        // Objects are keyed by bare names, and the markers come from the global config. The three
        // paragraphs try the default {{ }}, the alternate [[ ]] and a bare name.
        String template = TestFiles.docx(dir, "objects.docx",
                "{{name}} {{amount}} {{count}} {{signed}} {{date}}", "[[name]] [[signed]]", "name");
        String out = dir.resolve("objects-out.docx").toString();

        ContractUtils.replaceWordTemplateWithObjects(template, out, params);
        String text = TestFiles.docxText(out);
        // Formatting as asserted: a double gets two decimals (10000.5 becomes 10000.50), an
        // integer stays as it is, true becomes 是, and a Date prints as yyyy-MM-dd.
        assertTrue(text.contains("李四 10000.50 3 是 2026-03-08"), text);
        // With the default markers, the [[ ]] paragraph is left alone.
        assertTrue(text.contains("[[name]] [[signed]]"), text);

        ContractUtils.config().templatePrefix("[[").templateSuffix("]]").buildAndSetGlobal();
        // With true, the configured markers are used, and these are now [[ ]], so the second
        // paragraph becomes "李四 是".
        ContractUtils.replaceWordTemplateWithObjects(template, out, params, true);
        assertTrue(TestFiles.docxText(out).contains("李四 是"));

        Map<String, Object> bare = new HashMap<>();
        bare.put("name", false);
        // With false, no markers are added and the bare key matches wherever it appears: the text
        // inside {{name}} is replaced and the braces stay, giving {{否}} for false.
        ContractUtils.replaceWordTemplateWithObjects(template, out, bare, false);
        assertTrue(TestFiles.docxText(out).contains("{{否}}"));
    }

    private static int fontCopies() {
        // Counts the files in the temp folder whose names start with contract-utils-font-, which
        // are the copies made of the classpath font.
        return new File(System.getProperty("java.io.tmpdir")).list((d, name) -> name.startsWith("contract-utils-font-")).length;
    }

    @Test
    void convertsToPdfWithTheChineseFont() throws IOException {
        String word = TestFiles.docx(dir, "word.docx", "甲方：李四 ABC 金额：12.50");
        String pdf = dir.resolve("default-font.pdf").toString();
        // Two conversions may add at most one copy, so the second conversion must reuse the copy
        // from the first.
        int fontCopies = fontCopies();
        ContractUtils.convertWordToPdf(word, pdf);
        ContractUtils.convertWordToPdf(word, pdf);
        assertTrue(fontCopies() - fontCopies <= 1, "the classpath font is copied once");
        assertTrue(TestFiles.pdfText(pdf).contains("甲方：李四 ABC 金额：12.50"));

        String given = dir.resolve("given-font.pdf").toString();
        // The explicit font is given as a file path relative to the working folder.
        ContractUtils.convertWordToPdf(word, given, "src/main/resources/static/default.ttf");
        assertTrue(TestFiles.pdfText(given).contains("甲方：李四 ABC 金额：12.50"));
    }

    @Test
    void otherDoorsConvertWithTheChineseFont() throws IOException {
        String word = TestFiles.docx(dir, "word.docx", "甲方：李四 金额：12.50");
        String older = dir.resolve("older.pdf").toString();
        // DocumentProcessor gets the name static/default.ttf rather than a file path. The handler
        // gets null, so the Chinese text must still render without a font being named.
        new DocumentProcessor().convertWordToPdf(word, older, "static/default.ttf");
        String handler = dir.resolve("handler.pdf").toString();
        ContractHandlerFactory.createWordDocumentHandler().convertToPdf(word, handler, null);
        for (String pdf : new String[] {older, handler}) {
            assertTrue(TestFiles.pdfText(pdf).contains("甲方：李四 金额：12.50"), pdf);
        }
    }

    @Test
    void conversionFailsWithoutTheGivenFont() throws IOException {
        String word = TestFiles.docx(dir, "word.docx", "甲方：李四");
        String pdf = dir.resolve("no-font.pdf").toString();
        String font = dir.resolve("missing.ttf").toString();
        // A font path that does not exist makes each of the three doors throw an IOException.
        assertThrows(IOException.class, () -> ContractUtils.convertWordToPdf(word, pdf, font));
        assertThrows(IOException.class, () -> new DocumentProcessor().convertWordToPdf(word, pdf, font));
        assertThrows(IOException.class,
                () -> ContractHandlerFactory.createWordDocumentHandler().convertToPdf(word, pdf, font));
    }

    private static int tempDocuments() {
        // Counts the entries in the contract-utils folder under the temp folder; if that folder is
        // missing, the count is zero.
        String[] names = new File(System.getProperty("java.io.tmpdir"), "contract-utils").list();
        return names == null ? 0 : names.length;
    }

    @Test
    void fillsAndConvertsInOneStep() throws IOException {
        int before = tempDocuments();
        String pdf = dir.resolve("one-step.pdf").toString();
        ContractUtils.replaceAndConvertToPdf(template(), pdf, values());
        // Line breaks from the PDF text extraction are removed, so that the joined text matches
        // assertFilled's phrases.
        assertFilled(TestFiles.pdfText(pdf).replace("\n", ""));
        // The one-step call must leave no extra entry behind in the temporary documents folder.
        assertEquals(before, tempDocuments());
    }

    @Test
    void otherDoorsFillAndConvertInOneStep() throws IOException {
        String template = template();
        Map<String, Object> objects = new HashMap<>();
        objects.put("name", "李四");
        objects.put("amount", 12.5);
        objects.put("party", "王五");
        objects.put("title", "租赁合同");
        objects.put("code", "NO-7");
        String[] pdfs = new String[5];
        for (int i = 0; i < pdfs.length; i++) {
            pdfs[i] = dir.resolve("door" + i + ".pdf").toString();
        }
        // The font arguments vary across the doors: a resource name, none at all, and null. Each
        // is expected to render the Chinese text.
        ContractUtils.replaceAndConvertToPdf(template, pdfs[0], values(), "static/default.ttf");
        // The object form uses bare keys, and 12.5 comes out as 12.50, so all five PDFs pass the
        // same check.
        ContractUtils.replaceAndConvertToPdfWithObjects(template, pdfs[1], objects);
        ContractUtils.replaceAndConvertToPdfWithObjects(template, pdfs[2], objects, true, null);
        new DocumentProcessor().replaceWordAndConvertToPdf(template, pdfs[3], values(), "static/default.ttf");
        DocumentHandler handler = ContractHandlerFactory.createWordDocumentHandler();
        handler.replaceTemplateAndConvertToPdf(template, pdfs[4], values(), null);
        for (String pdf : pdfs) {
            assertFilled(TestFiles.pdfText(pdf).replace("\n", ""));
        }
    }

    @Test
    void temporaryDocumentIsRemovedWhenConversionFails() throws IOException {
        int before = tempDocuments();
        // Using the test folder itself as the PDF path makes the write fail after the fill, and
        // the temporary Word file must still be deleted.
        String pdfIsADirectory = dir.toString();
        assertThrows(IOException.class,
                () -> ContractUtils.replaceAndConvertToPdf(template(), pdfIsADirectory, values()));
        assertEquals(before, tempDocuments());
    }
}
