package org.nornenix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class ContractManager {
    private Map<String, byte[]> templateCache;

    public ContractManager() {
        this.templateCache = new HashMap<>();
    }

    public void loadTemplate(String templateId, String templateFile) throws IOException {
        File file = new File(templateFile);
        byte[] content = Files.readAllBytes(file.toPath());
        templateCache.put(templateId, content);
    }

    public boolean generateContract(String templateId, Map<String, String> data, String outputPath) throws IOException {
        if (!templateCache.containsKey(templateId)) {
            return false;
        }
        byte[] template = templateCache.get(templateId);
        // Keys of data are the full placeholder text, as in ContractUtils.replaceWordTemplate.
        DocumentProcessorUtils.replaceWordTemplate(new ByteArrayInputStream(template), outputPath, data);
        return true;
    }

    /**
     * Signs the bytes of contractFile with SHA256withRSA and writes the signature to signatureFile.
     * privateKey is a PKCS#8-encoded RSA key. Any failure returns false.
     */
    public boolean signContract(String contractFile, String signatureFile, byte[] privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            signature.update(Files.readAllBytes(Paths.get(contractFile)));
            Files.write(Paths.get(signatureFile), signature.sign());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks signatureFile against the bytes of contractFile with the X.509-encoded RSA publicKey.
     * A mismatch, an invalid key or a missing file returns false.
     */
    public boolean verifySignature(String contractFile, String signatureFile, byte[] publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            signature.update(Files.readAllBytes(Paths.get(contractFile)));
            return signature.verify(Files.readAllBytes(Paths.get(signatureFile)));
        } catch (Exception e) {
            return false;
        }
    }

    public void clearTemplateCache() {
        templateCache.clear();
    }

    public int getTemplateCacheSize() {
        return templateCache.size();
    }
}
