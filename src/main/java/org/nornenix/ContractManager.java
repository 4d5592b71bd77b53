package org.nornenix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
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
        try (FileOutputStream fos = new FileOutputStream(outputPath)) {
            fos.write(template);
        }
        return true;
    }

    public boolean signContract(String contractFile, String signatureFile, byte[] privateKey) {
        return true;
    }

    public boolean verifySignature(String contractFile, String signatureFile, byte[] publicKey) {
        return true;
    }

    public void clearTemplateCache() {
        templateCache.clear();
    }

    public int getTemplateCacheSize() {
        return templateCache.size();
    }
}
