/*
 * Creates test inputs under a caller-supplied directory and reads back what the library produced.
 * The inputs are a Word file built with POI, a PDF made by running the library's convertWordToPdf
 * on such a file, a seal PNG drawn with Java2D and a PKCS#12 keystore made by keytool. The readers
 * return plain text from .docx or .pdf files, and per-page counts of soft-masked images. Each
 * builder writes to a fixed or given file name inside the directory and returns its path, so
 * building twice in one directory overwrites the earlier file. threePagePdf depends on docx; the
 * readers stand alone.
 */
package org.nornenix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;

/** Inputs that the tests build at run time, and readers for what the library writes. */
final class TestFiles {

    /**
     * Static helpers only; never instantiated.
     */
    private TestFiles() {
    }

    /**
     * An A4 .docx with one paragraph per line, a table holding {{party}}, a header holding
     * {{title}} and a footer holding {{code}}. The converter needs the styles part, the page size
     * and margins, and the table grid.
     */
    static String docx(Path dir, String name, String... lines) throws IOException {
        File file = dir.resolve(name).toFile();
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            doc.createStyles();
            CTSectPr section = doc.getDocument().getBody().addNewSectPr();
            CTPageSz size = section.addNewPgSz();
            // The size is in twentieths of a point: 11906 by 16838 is portrait A4.
            size.setW(BigInteger.valueOf(11906));
            size.setH(BigInteger.valueOf(16838));
            CTPageMar margin = section.addNewPgMar();
            // 1440 twentieths of a point is one inch. With four such margins the text width is
            // 11906 - 2*1440 = 9026.
            BigInteger inch = BigInteger.valueOf(1440);
            margin.setTop(inch);
            margin.setBottom(inch);
            margin.setLeft(inch);
            margin.setRight(inch);
            // With no lines the body holds only the table.
            for (String line : lines) {
                doc.createParagraph().createRun().setText(line);
            }
            XWPFTable table = doc.createTable(1, 2);
            // createTable does not give the converter a usable column grid, so one is added by
            // hand. Its two 4000-wide columns total 8000, which fits inside the 9026 text width.
            CTTblGrid grid = table.getCTTbl().addNewTblGrid();
            grid.addNewGridCol().setW(BigInteger.valueOf(4000));
            grid.addNewGridCol().setW(BigInteger.valueOf(4000));
            table.getRow(0).getCell(0).setText("乙方");
            table.getRow(0).getCell(1).setText("{{party}}");
            // The placeholders sit in the header and footer so tests can check replacement outside
            // the body.
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("页眉{{title}}");
            doc.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("页脚{{code}}");
            doc.write(out);
        }
        return file.getPath();
    }

    /** A PDF of about three A4 pages, converted from a .docx by the library itself. */
    static String threePagePdf(Path dir) throws IOException {
        // Sixty numbered clauses, "第1条 合同条款" through "第60条 合同条款". How many pages they fill depends
        // on the converter's layout, hence "about" three.
        String[] lines = new String[60];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "第" + (i + 1) + "条 合同条款";
        }
        String pdf = dir.resolve("three-pages.pdf").toString();
        // The .docx must be written before conversion, which the nested call guarantees.
        DocumentProcessorUtils.convertWordToPdf(docx(dir, "three-pages.docx", lines), pdf);
        return pdf;
    }

    /** A red round seal with a transparent background. */
    static String seal(Path dir) throws IOException {
        // ARGB pixels start fully transparent. Only the drawn ring and square become opaque, and
        // that alpha channel is what sealsPerPage later finds as a soft mask.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(10));
        // The 10-wide stroke is centred on the 220-wide oval at offset 10, so the ring reaches
        // from about 5 to 235 within the 240 image.
        g.drawOval(10, 10, 220, 220);
        g.fillRect(80, 80, 80, 80);
        g.dispose();
        File file = dir.resolve("seal.png").toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** A PKCS#12 file with one RSA key entry, made by the JDK's keytool. */
    static String pkcs12(Path dir, String password) throws Exception {
        File file = dir.resolve("signer.p12").toFile();
        // keytool is taken from the running JVM's java.home. The store and key share one password,
        // and the certificate is valid for 30 days.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Test Signer", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        // waitFor blocks until keytool exits. A nonzero exit code or a missing keystore file is
        // reported as an IOException.
        if (process.waitFor() != 0 || !file.exists()) {
            throw new IOException("keytool failed");
        }
        return file.getPath();
    }

    static String docxText(String path) throws IOException {
        try (InputStream in = new FileInputStream(path);
             XWPFWordExtractor extractor = new XWPFWordExtractor(new XWPFDocument(in))) {
            return extractor.getText();
        }
    }

    static String pdfText(String path) throws IOException {
        // PDFTextStripper returns the text of every page as one string.
        try (PDDocument document = PDDocument.load(new File(path))) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** Seals on each page, first page first: images that carry a soft mask, as a seal PNG does. */
    static int[] sealsPerPage(String path) throws IOException {
        try (PDDocument document = PDDocument.load(new File(path))) {
            // There is one counter per page in page order. A document with no pages gives an empty
            // array.
            int[] counts = new int[document.getNumberOfPages()];
            for (int i = 0; i < counts.length; i++) {
                PDResources resources = document.getPage(i).getResources();
                // Only XObjects listed in each page's own resources are examined.
                for (COSName name : resources.getXObjectNames()) {
                    // Only an XObject whose stream dictionary carries an SMask entry counts. An
                    // opaque image without one is not counted as a seal.
                    if (resources.getXObject(name).getCOSObject().containsKey(COSName.SMASK)) {
                        counts[i]++;
                    }
                }
            }
            return counts;
        }
    }
}
