/*
 * Tests the two contract managers and the template strategy. org.nornenix.contract.ContractManager
 * is built with named templates, fills them from bare-name object maps into DOCX or PDF, and keeps
 * a template cache that can be edited. The ContractManager in this package fills string maps keyed
 * by whole placeholders, and it signs and verifies contract files with raw encoded RSA keys.
 * TemplateContext hands rendering to a strategy that can be swapped. Unknown names and bad keys
 * give false returns, while loading a missing template file throws.
 */
package org.nornenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornenix.template.TemplateContext;
import org.nornenix.template.strategy.WordTemplateStrategy;

/** contract.ContractManager and the template strategy; the simple ContractManager. */
class ManagerTest {

    @TempDir
    Path dir;

    private String template() throws IOException {
        // The template is shared by every test; its amount placeholder expects 12.5 to print as
        // 12.50.
        return TestFiles.docx(dir, "template.docx", "甲方：{{name}} 金额：{{amount}}");
    }

    private static Map<String, Object> data() {
        // The template manager takes bare names; the markers are added from the configuration.
        Map<String, Object> data = new HashMap<>();
        data.put("name", "李四");
        data.put("amount", 12.5);
        return data;
    }

    @Test
    void templateManagerGeneratesDocxFromLoadedTemplates() throws IOException {
        org.nornenix.contract.ContractManager manager = new org.nornenix.contract.ContractManager.Builder()
                .addTemplate("lease", template()).build();
        assertTrue(manager.hasTemplate("lease"));
        String out = dir.resolve("lease.docx").toString();
        assertTrue(manager.generateContract("lease", data(), out));
        assertTrue(TestFiles.docxText(out).contains("甲方：李四 金额：12.50"));

        // An unknown template name makes generation return false rather than throw.
        assertFalse(manager.generateContract("unknown", data(), dir.resolve("unknown.docx").toString()));
        manager.loadTemplate("sale", template());
        manager.removeTemplate("lease");
        assertFalse(manager.hasTemplate("lease"));
        // After sale is loaded and lease is removed, exactly one template is left in the cache.
        assertEquals(1, manager.getTemplateCacheSize());
        manager.clearTemplateCache();
        assertEquals(0, manager.getTemplateCacheSize());
        // loadTemplate reads the file when it is called, so a missing file fails with an
        // IOException at that point.
        assertThrows(IOException.class, () -> manager.loadTemplate("x", dir.resolve("missing.docx").toString()));
    }

    @Test
    void templateManagerPdfKeepsChineseWithTheDefaultFont() throws IOException {
        org.nornenix.contract.ContractManager manager = new org.nornenix.contract.ContractManager.Builder()
                .addTemplate("lease", template()).build();
        String pdf = dir.resolve("lease.pdf").toString();
        assertTrue(manager.generatePdfContract("lease", data(), pdf));
        assertTrue(TestFiles.pdfText(pdf).contains("甲方：李四 金额：12.50"));

        String given = dir.resolve("given.pdf").toString();
        // The overload with a font path takes a file path relative to the working folder; without
        // one, the default font still renders the Chinese text.
        assertTrue(manager.generatePdfContract("lease", data(), given, "src/main/resources/static/default.ttf"));
        assertTrue(TestFiles.pdfText(given).contains("甲方：李四 金额：12.50"));
    }

    @Test
    void templateContextRendersThroughTheWordStrategy() throws IOException {
        TemplateContext context = new TemplateContext(new WordTemplateStrategy(), template());
        String docx = dir.resolve("context.docx").toString();
        context.render(docx, data());
        assertTrue(TestFiles.docxText(docx).contains("甲方：李四 金额：12.50"));
        String pdf = dir.resolve("context.pdf").toString();
        context.renderToPdf(pdf, data());
        assertTrue(TestFiles.pdfText(pdf).contains("甲方：李四 金额：12.50"));

        // setRenderStrategy returns the context, so the chain calls render on it, and render with
        // a null strategy throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> context.setRenderStrategy(null).render(docx, data()));
    }

    @Test
    void simpleManagerFillsTheTemplateFromData() throws IOException {
        ContractManager manager = new ContractManager();
        manager.loadTemplate("lease", template());
        // The simple manager matches whole placeholders, so its keys include the {{ }} markers.
        Map<String, String> data = new HashMap<>();
        data.put("{{name}}", "李四");
        data.put("{{amount}}", "12.50");
        String out = dir.resolve("simple.docx").toString();
        assertTrue(manager.generateContract("lease", data, out));
        assertTrue(TestFiles.docxText(out).contains("甲方：李四 金额：12.50"));
        assertFalse(manager.generateContract("unknown", data, dir.resolve("unknown.docx").toString()));
    }

    @Test
    void simpleManagerSignsAndVerifiesContractFiles() throws Exception {
        // Two fresh 2048-bit RSA key pairs: pair signs and verifies, and other supplies a public
        // key that does not match.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        ContractManager manager = new ContractManager();
        String contract = template();
        String otherFile = TestFiles.docx(dir, "other.docx", "甲方：王五");
        String signature = dir.resolve("contract.sig").toString();

        // Keys are passed as their standard encodings: PKCS#8 for the private key and X.509 for
        // the public key.
        assertTrue(manager.signContract(contract, signature, pair.getPrivate().getEncoded()));
        assertTrue(new File(signature).length() > 0);
        assertTrue(manager.verifySignature(contract, signature, pair.getPublic().getEncoded()));
        // For another file, the wrong public key, or bytes that are not a key, verification
        // returns false rather than throwing.
        assertFalse(manager.verifySignature(otherFile, signature, pair.getPublic().getEncoded()));
        assertFalse(manager.verifySignature(contract, signature, other.getPublic().getEncoded()));
        assertFalse(manager.verifySignature(contract, signature, new byte[] {1, 2, 3}));
        // Signing returns false for a missing file, and also when a public key's encoding is given
        // in place of a private key.
        assertFalse(manager.signContract(dir.resolve("missing.docx").toString(), signature,
                pair.getPrivate().getEncoded()));
        assertFalse(manager.signContract(contract, signature, pair.getPublic().getEncoded()));
    }
}
