/*
 * Tests the PDF operations: stamping seals, cross-page (riding) seals, digital signatures,
 * signature verification, page facts and rendering pages to images. Each runs through
 * ContractUtils and, where shown, through PdfProcessor and the PdfHandler from the factory. One
 * three-page PDF and one seal image are made once for the class and shared read-only by every
 * test, and each test writes to its own output names. Results are checked by counting seals per
 * page, by the pixel size of the soft-masked seal image on each page, by where red first appears
 * when a page is rendered, and by counting and verifying signature fields.
 */
package org.nornenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornenix.PdfProcessorUtils.SealPosition;
import org.nornenix.core.PdfHandler;
import org.nornenix.exception.PdfProcessException;
import org.nornenix.exception.PdfSignException;
import org.nornenix.exception.PdfValidationException;
import org.nornenix.factory.ContractHandlerFactory;

/** Seals, signatures and facts of PDF files. */
class PdfTest {

    /**
     * The folder is static so the BeforeAll inputs exist for the whole class, and every test
     * writes into this one folder.
     */
    @TempDir
    static Path dir;

    static String pdf;
    static String seal;

    @BeforeAll
    static void makeInputs() throws IOException {
        // Both inputs are made once; no test changes them, so each test can reuse them.
        pdf = TestFiles.threePagePdf(dir);
        seal = TestFiles.seal(dir);
    }

    private static String out(String name) {
        // Output names must differ between tests, because the folder is shared.
        return dir.resolve(name).toString();
    }

    private static Map<String, Object> position(Object x, Object y, Object page) {
        // A position holds x, y and page. Values may be numbers or numeric strings, as 200.5
        // shows, and optional width and height keys size the seal.
        Map<String, Object> position = new HashMap<>();
        position.put("x", x);
        position.put("y", y);
        position.put("page", page);
        return position;
    }

    /** Pixel width and height of the seal on each page. */
    private static int[][] imageSizes(String path) throws IOException {
        // Only images with a soft mask count as the seal, and others are skipped. A page with
        // several such images keeps the last one's size, and a page with none stays null.
        try (PDDocument document = PDDocument.load(new File(path))) {
            int[][] sizes = new int[document.getNumberOfPages()][];
            for (int i = 0; i < sizes.length; i++) {
                PDResources resources = document.getPage(i).getResources();
                for (COSName name : resources.getXObjectNames()) {
                    PDImageXObject image = (PDImageXObject) resources.getXObject(name);
                    if (image.getCOSObject().containsKey(COSName.SMASK)) {
                        sizes[i] = new int[] {image.getWidth(), image.getHeight()};
                    }
                }
            }
            return sizes;
        }
    }

    /** On each page, the first pixel row from the top where red shows in the right half, at 72 dpi. */
    private static int[] redTops(String path) throws IOException {
        try (PDDocument document = PDDocument.load(new File(path))) {
            int[] tops = new int[document.getNumberOfPages()];
            for (int i = 0; i < tops.length; i++) {
                // At 72 dpi one pixel is one PDF point, so the differences in tops compare
                // directly with seal sizes in points.
                BufferedImage page = new PDFRenderer(document).renderImageWithDPI(i, 72);
                tops[i] = -1;
                // The row loop stops as soon as a red pixel has been found on this page; -1 means
                // no red appeared in the right half.
                for (int y = 0; y < page.getHeight() && tops[i] < 0; y++) {
                    for (int x = page.getWidth() / 2; x < page.getWidth(); x++) {
                        int rgb = page.getRGB(x, y);
                        // A pixel counts as red when its red channel is above 200 and its green is
                        // below 80; blue is not checked.
                        if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) < 80) {
                            tops[i] = y;
                            break;
                        }
                    }
                }
            }
            return tops;
        }
    }

    private static int signatureCount(String path) throws IOException {
        // Counts the signature fields in the AcroForm; the finally closes the reader even if
        // reading fails.
        PdfReader reader = new PdfReader(path);
        try {
            return reader.getAcroFields().getSignatureNames().size();
        } finally {
            reader.close();
        }
    }

    @Test
    void stampsASealOnTheChosenPage() throws Exception {
        // The seal goes on page 2 alone, so the per-page counts are 0, 1, 0.
        ContractUtils.addSealToPdf(pdf, seal, out("sealed/one.pdf"), 300, 300, 2);
        assertArrayEquals(new int[] {0, 1, 0}, TestFiles.sealsPerPage(out("sealed/one.pdf")));
    }

    @Test
    void stampsOneSealPerPosition() throws Exception {
        // Three images but two positions: pages 1 and 3 get one seal each, so only one seal is
        // placed per position.
        Map<String, Object> sized = position("200.5", 400, 3);
        sized.put("width", 50);
        sized.put("height", 50);
        ContractUtils.addMultipleSealsToPdf(pdf, Arrays.asList(seal, seal, seal), out("multi.pdf"),
                Arrays.asList(position(100, 100, 1), sized));
        assertArrayEquals(new int[] {1, 0, 1}, TestFiles.sealsPerPage(out("multi.pdf")));
    }

    @Test
    void sealErrorsReachTheCaller() {
        Map<String, Object> noPage = new HashMap<>();
        noPage.put("x", 1);
        noPage.put("y", 1);
        // A position without a page key makes the multi-seal call fail with an IOException.
        assertThrows(IOException.class, () -> ContractUtils.addMultipleSealsToPdf(pdf,
                Arrays.asList(seal), out("no-page.pdf"), Arrays.asList(noPage)));
        assertThrows(IOException.class,
                () -> ContractUtils.addSealToPdf(pdf, out("missing.png"), out("no-seal.pdf"), 1, 1, 1));
        // The handler reports a missing input PDF as a PdfProcessException.
        assertThrows(PdfProcessException.class, () -> ContractHandlerFactory.getPdfHandler()
                .addSealToPdf(out("missing.pdf"), seal, out("no-pdf.pdf"), 1, 1, 1));
    }

    @Test
    void ridingSealPutsABandOnEveryPage() throws Exception {
        // Pages 1 to 3 with a null offset: every page gets one band of the seal.
        ContractUtils.addCrossPaginationSeal(pdf, seal, out("riding.pdf"), 1, 3, null);
        assertArrayEquals(new int[] {1, 1, 1}, TestFiles.sealsPerPage(out("riding.pdf")));
        // The seal, 240 high in 3 bands, stays at one height: each band starts 80 below the last.
        int[] tops = redTops(out("riding.pdf"));
        // The tolerance of 2 pixels allows for rounding when the page is rendered at 72 dpi.
        assertEquals(80, tops[2] - tops[1], 2);
        ContractUtils.addCrossPaginationSealAuto(pdf, seal, out("riding-auto.pdf"));
        assertArrayEquals(new int[] {1, 1, 1}, TestFiles.sealsPerPage(out("riding-auto.pdf")));
    }

    @Test
    void ridingSealPageRangeRules() throws Exception {
        // A start after the end is swapped, so 3 to 2 seals pages 2 and 3, and a range of one page
        // seals only that page.
        ContractUtils.addCrossPaginationSeal(pdf, seal, out("swapped.pdf"), 3, 2, 200f);
        assertArrayEquals(new int[] {0, 1, 1}, TestFiles.sealsPerPage(out("swapped.pdf")));
        ContractUtils.addCrossPaginationSeal(pdf, seal, out("single.pdf"), 2, 2, null);
        assertArrayEquals(new int[] {0, 1, 0}, TestFiles.sealsPerPage(out("single.pdf")));

        // The edge variant with equal start and end writes no output file at all.
        PdfProcessorUtils.addCrossPaginationSealAtEdge(pdf, seal, out("edge-single.pdf"), 2, 2);
        assertFalse(new File(out("edge-single.pdf")).exists());
    }

    @Test
    void edgeRidingSealSlicesTheSealForEachPage() throws Exception {
        // Each page gets one slice of the 240-pixel seal: 240 / 3 = 80 wide on the right and left
        // edges and 80 high on the top. The left call with 0, 0 still covers all three pages.
        PdfProcessorUtils.addCrossPaginationSealAtEdge(pdf, seal, out("right.pdf"), 1, 3);
        PdfProcessorUtils.addCrossPaginationSealAtEdge(pdf, seal, out("top.pdf"), 1, 3, SealPosition.TOP);
        PdfProcessorUtils.addCrossPaginationSealAtEdge(pdf, seal, out("left.pdf"), 0, 0, SealPosition.LEFT, 90);
        for (String edge : new String[] {"right.pdf", "left.pdf"}) {
            assertArrayEquals(new int[][] {{80, 240}, {80, 240}, {80, 240}}, imageSizes(out(edge)));
        }
        assertArrayEquals(new int[][] {{240, 80}, {240, 80}, {240, 80}}, imageSizes(out("top.pdf")));
    }

    @Test
    void otherDoorsStampSeals() throws Exception {
        PdfProcessor processor = new PdfProcessor();
        PdfHandler handler = ContractHandlerFactory.getPdfHandler();
        List<Map<String, Object>> positions = Arrays.asList(position(100, 100, 1), position(100, 100, 3));
        // The processor and the handler must place seals just like ContractUtils does for the same
        // inputs.
        processor.addSealToPdf(pdf, seal, out("p-one.pdf"), 100, 100, 1);
        handler.addSealToPdf(pdf, seal, out("h-one.pdf"), 100, 100, 1);
        processor.addMultipleSealsToPdf(pdf, Arrays.asList(seal, seal), out("p-multi.pdf"), positions);
        handler.addMultipleSealsToPdf(pdf, Arrays.asList(seal, seal), out("h-multi.pdf"), positions);
        // PdfProcessor with end 0 seals every page, the same as 1 to 3, and keeps the 80-pixel
        // step between bands.
        processor.addCrossPaginationSeal(pdf, seal, out("p-riding.pdf"), 1, 0, null);
        handler.addCrossPaginationSeal(pdf, seal, out("h-riding.pdf"), 1, 3, null);
        // The handler with equal start and end seals only that page, unlike the edge variant,
        // which writes nothing.
        handler.addCrossPaginationSeal(pdf, seal, out("h-single.pdf"), 3, 3, null);

        assertArrayEquals(new int[] {1, 0, 0}, TestFiles.sealsPerPage(out("p-one.pdf")));
        assertArrayEquals(new int[] {1, 0, 0}, TestFiles.sealsPerPage(out("h-one.pdf")));
        assertArrayEquals(new int[] {1, 0, 1}, TestFiles.sealsPerPage(out("p-multi.pdf")));
        assertArrayEquals(new int[] {1, 0, 1}, TestFiles.sealsPerPage(out("h-multi.pdf")));
        assertArrayEquals(new int[] {1, 1, 1}, TestFiles.sealsPerPage(out("p-riding.pdf")));
        int[] tops = redTops(out("p-riding.pdf"));
        assertEquals(80, tops[2] - tops[1], 2);
        assertArrayEquals(new int[] {1, 1, 1}, TestFiles.sealsPerPage(out("h-riding.pdf")));
        assertArrayEquals(new int[] {0, 0, 1}, TestFiles.sealsPerPage(out("h-single.pdf")));
    }

    @Test
    void signsVisiblyWithAGeneratedCertificate() throws Exception {
        String signed = out("signed-visible.pdf");
        // No certificate is passed, so signing uses a generated certificate. The rectangle on page
        // 1 makes the signature visible, and the page count stays at 3.
        ContractUtils.signPdf(pdf, signed, "合同签署", "北京", true, new Rectangle(100, 100, 300, 200), 1);
        assertEquals(1, signatureCount(signed));
        assertEquals(3, ContractUtils.getPdfPageCount(signed));
        assertTrue(ContractUtils.verifyPdfSignatures(signed));
    }

    @Test
    void otherDoorsSignWithAGeneratedCertificate() throws Exception {
        Rectangle rect = new Rectangle(100, 100, 300, 200);
        PdfProcessor processor = new PdfProcessor();
        PdfHandler handler = ContractHandlerFactory.getPdfHandler();
        // The invisible and visible forms of every door must each yield one signature that
        // verifies.
        ContractUtils.signPdfInvisible(pdf, out("s-facade.pdf"), "r", "l");
        processor.signPdf(pdf, out("s-processor.pdf"), "r", "l");
        processor.signPdf(pdf, out("s-processor-visible.pdf"), "r", "l", true, rect, 1);
        handler.signPdf(pdf, out("s-handler.pdf"), "r", "l", false, null, 1);
        handler.signPdf(pdf, out("s-handler-visible.pdf"), "r", "l", true, rect, 1);
        for (String name : new String[] {"s-facade.pdf", "s-processor.pdf", "s-processor-visible.pdf",
                "s-handler.pdf", "s-handler-visible.pdf"}) {
            assertEquals(1, signatureCount(out(name)), name);
            assertTrue(ContractUtils.verifyPdfSignatures(out(name)), name);
        }

        String missing = out("missing.pdf");
        // For a missing input, the facade and the processor throw an IOException, while the
        // handler throws a PdfProcessException.
        assertThrows(IOException.class, () -> ContractUtils.signPdfInvisible(missing, out("x.pdf"), "r", "l"));
        assertThrows(IOException.class, () -> processor.signPdf(missing, out("x.pdf"), "r", "l"));
        assertThrows(PdfProcessException.class, () -> handler.signPdf(missing, out("x.pdf"), "r", "l", false, null, 1));
    }

    @Test
    void signsWithAPkcs12File() throws Exception {
        // The PKCS#12 file is protected with the password secret, and the certification level
        // given at signing is read back from the PDF.
        String p12 = TestFiles.pkcs12(dir, "secret");
        String signed = out("signed-p12.pdf");
        ContractUtils.signPdfWithPKCS12(pdf, signed, p12, "secret", "合同签署", "上海", true,
                new Rectangle(300, 100, 500, 200), 2, PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        assertTrue(ContractUtils.verifyPdfSignatures(signed));
        PdfReader reader = new PdfReader(signed);
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, reader.getCertificationLevel());
        reader.close();

        // A wrong keystore password reaches the caller as PdfSignException.
        assertThrows(PdfSignException.class, () -> ContractUtils.signPdfWithPKCS12(pdf, out("x.pdf"), p12,
                "wrong", "r", "l", false, null, 1, PdfSignatureAppearance.NOT_CERTIFIED));

        // A later signature, by any door, keeps the earlier ones valid.
        ContractUtils.signPdfInvisible(pdf, out("first.pdf"), "r", "l");
        // Each door signs the previous output, so four signatures pile up in fourth.pdf, and all
        // of them still verify.
        ContractUtils.signPdfWithPKCS12(out("first.pdf"), out("second.pdf"), p12, "secret", "r", "l", false, null, 1,
                PdfSignatureAppearance.NOT_CERTIFIED);
        new PdfProcessor().signPdf(out("second.pdf"), out("third.pdf"), "r", "l");
        ContractHandlerFactory.getPdfHandler().signPdf(out("third.pdf"), out("fourth.pdf"), "r", "l", false, null, 1);
        assertEquals(4, signatureCount(out("fourth.pdf")));
        assertTrue(ContractUtils.verifyPdfSignatures(out("fourth.pdf")));
    }

    @Test
    void verificationFailsForUnsignedAlteredOrMissingFiles() throws Exception {
        // An unsigned file gives false, not an exception.
        assertFalse(ContractUtils.verifyPdfSignatures(pdf));

        String signed = out("to-alter.pdf");
        ContractUtils.signPdfInvisible(pdf, signed, "OriginalReason", "l");
        byte[] bytes = Files.readAllBytes(new File(signed).toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, and both reason strings are 14
        // characters, so every byte offset stays the same and only the signed content changes.
        byte[] altered = text.replace("OriginalReason", "AlteredReason!").getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(out("altered.pdf")).toPath(), altered);
        assertFalse(ContractUtils.verifyPdfSignatures(out("altered.pdf")));

        PdfReader reader = new PdfReader(signed);
        // The true argument opens the stamper in append mode, so the rectangle is added after the
        // signature, and verification must still return false.
        PdfStamper appended = new PdfStamper(reader, new FileOutputStream(out("appended.pdf")), '\0', true);
        appended.getOverContent(1).rectangle(100, 100, 50, 50);
        appended.getOverContent(1).fill();
        appended.close();
        reader.close();
        assertFalse(ContractUtils.verifyPdfSignatures(out("appended.pdf")));

        // A missing file makes verification throw PdfValidationException rather than return false.
        assertThrows(PdfValidationException.class, () -> ContractUtils.verifyPdfSignatures(out("missing.pdf")));
    }

    @Test
    void readsPdfFacts() throws Exception {
        String notPdf = out("not-a.pdf");
        // A text file named .pdf, so that the PDF checks cannot go by its extension.
        Files.write(new File(notPdf).toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        PdfProcessor processor = new PdfProcessor();
        PdfHandler handler = ContractHandlerFactory.getPdfHandler();

        assertEquals(3, ContractUtils.getPdfPageCount(pdf));
        assertEquals(3, processor.getPdfPageCount(pdf));
        assertEquals(3, handler.getPdfPageCount(pdf));
        for (Rectangle size : new Rectangle[] {ContractUtils.getPdfPageSize(pdf, 2),
                processor.getPdfPageSize(pdf, 2), handler.getPdfPageSize(pdf, 2)}) {
            // 595.3 by 841.9 points is A4, allowing 0.5 points for rounding.
            assertEquals(595.3f, size.getWidth(), 0.5f);
            assertEquals(841.9f, size.getHeight(), 0.5f);
        }
        assertTrue(ContractUtils.isValidPdf(pdf) && processor.isValidPdf(pdf) && handler.isValidPdf(pdf));
        for (String bad : new String[] {notPdf, out("missing.pdf")}) {
            assertFalse(ContractUtils.isValidPdf(bad) || processor.isValidPdf(bad) || handler.isValidPdf(bad));
        }
        // A non-PDF makes isValidPdf return false, but makes getPdfPageCount throw an IOException.
        assertThrows(IOException.class, () -> ContractUtils.getPdfPageCount(notPdf));
    }

    @Test
    void rendersPagesToImages() throws Exception {
        // The format is matched without regard to case (JPG gives .jpg), and gif falls back to
        // png. Files are named page_ plus a three-digit page number.
        List<String> png = ContractUtils.convertPdfToImages(pdf, out("png"));
        List<String> jpg = ContractUtils.convertPdfToImages(pdf, out("jpg"), "JPG");
        List<String> other = ContractUtils.convertPdfToImages(pdf, out("gif"), "gif");
        // The returned path joins the output folder and the file name with '/'.
        assertEquals(out("png") + "/page_003.png", png.get(2));
        assertTrue(jpg.get(0).endsWith("page_001.jpg"));
        assertTrue(other.get(0).endsWith("page_001.png"));
        for (List<String> images : Arrays.asList(png, jpg, other)) {
            assertEquals(3, images.size());
            for (String image : images) {
                // A width of 2480 pixels is the A4 width rendered at 300 dpi: 595.3 / 72 × 300 ≈
                // 2480.
                assertEquals(2480, ImageIO.read(new File(image)).getWidth(), 1);
            }
        }
    }
}
