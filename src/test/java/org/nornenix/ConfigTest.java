/*
 * Tests the global configuration that ContractUtils holds: loading properties files and classpath
 * resources, building configs with the fluent builder, naming output files with the configured
 * prefix, and running the ConfigDemo program in a separate JVM. Each test that changes the global
 * config relies on the AfterEach hook to install a fresh default config, so no settings leak into
 * the next test. Loads layer on each other: a later load overrides only the keys it names and
 * keeps the rest.
 */
package org.nornenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nornenix.contract.ContractConfig;

/** Configuration and the demo program. */
class ConfigTest {

    /**
     * JUnit makes a fresh folder for each test; the demo test also uses it as the child process's
     * working folder.
     */
    @TempDir
    Path dir;

    @AfterEach
    void restoreDefaultConfig() {
        // An untouched builder's buildAndSetGlobal installs a default config, which undoes
        // whatever the test loaded or set.
        ContractUtils.config().buildAndSetGlobal();
    }

    /**
     * Joins the lines with newlines, writes them as UTF-8 after creating the parent folders, and
     * returns the path so that calls can be nested inside other arguments.
     */
    private static Path write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void loadsAFileAndNamesOutputWithItsPrefix() throws IOException {
        Path file = write(dir.resolve("contract-utils.properties"), "contract.template.prefix=<<",
                "contract.template.suffix=>>", "contract.font.default.path=fonts/a.ttf",
                "contract.output.file.prefix=signed_", "contract.date.format=yyyy/MM/dd");
        ContractUtils.initConfig(file.toString());
        ContractConfig config = ContractUtils.getConfig();
        assertEquals("<<", config.getTemplatePrefix());
        assertEquals(">>", config.getTemplateSuffix());
        assertEquals("fonts/a.ttf", config.getDefaultFontPath());
        assertEquals("yyyy/MM/dd", config.getDateFormat());
        // The prefix goes only before the file name; the folder part up to the last separator is
        // kept as given.
        assertEquals("/data/out/signed_a.pdf", ContractUtils.generateOutputPath("/data/out/a.pdf"));
        assertEquals("signed_a.pdf", ContractUtils.generateOutputPath("a.pdf"));
        // Both '/' and '\' count as separators, and the last one splits folder from name, so the
        // mixed folder part stays unchanged.
        assertEquals("C:\\docs/out\\signed_a.pdf", ContractUtils.generateOutputPath("C:\\docs/out\\a.pdf"));

        // resetToDefaults acts on the object that the facade returns, so generateOutputPath sees
        // it at once; the default output prefix leaves a.pdf unchanged.
        config.resetToDefaults();
        assertEquals("{{", config.getTemplatePrefix());
        assertEquals("a.pdf", ContractUtils.generateOutputPath("a.pdf"));
    }

    @Test
    void loadsLayerOnTheCurrentValues() throws Exception {
        ContractUtils.initConfig(write(dir.resolve("a.properties"), "contract.output.file.prefix=A_").toString());
        // The test classes folder is the classpath root, so initConfigFromResource finds the file
        // there; the finally removes it so that no later run sees it.
        Path classes = Paths.get(ConfigTest.class.getResource("/").toURI());
        Path resource = write(classes.resolve("config-test.properties"), "contract.template.prefix=[[");
        try {
            ContractUtils.initConfigFromResource("config-test.properties");
        } finally {
            Files.delete(resource);
        }
        // A missing file and the default load both keep the earlier values: [[ from the resource,
        // the default suffix, and A_ from the first file.
        ContractUtils.initConfig(dir.resolve("missing.properties").toString());
        ContractUtils.initConfigDefault();
        assertEquals("[[", ContractUtils.getConfig().getTemplatePrefix());
        assertEquals("}}", ContractUtils.getConfig().getTemplateSuffix());
        assertEquals("A_", ContractUtils.getConfig().getOutputFilePrefix());
    }

    @Test
    void builtConfigTurnsGlobalOnlyWhenAsked() {
        ContractConfig global = ContractUtils.getConfig();
        // build only creates a config; the global one stays the same object with the default
        // prefix until buildAndSetGlobal is called.
        ContractConfig built = ContractUtils.config().templatePrefix("${").build();
        assertSame(global, ContractUtils.getConfig());
        assertEquals("{{", ContractUtils.getConfig().getTemplatePrefix());
        assertEquals("${", built.getTemplatePrefix());

        ContractConfig set = ContractUtils.config().templatePrefix("${").templateSuffix("}")
                .outputFilePrefix("FINAL_").buildAndSetGlobal();
        assertSame(set, ContractUtils.getConfig());
        assertEquals("FINAL_a.pdf", ContractUtils.generateOutputPath("a.pdf"));
    }

    @Test
    void demoRunsItsSixPartsInItsWorkingFolder() throws Exception {
        // contract-template.docx uses [[ ]] markers, so the demo can fill it only after it has
        // loaded this file.
        write(dir.resolve("contract-utils.properties"), "contract.template.prefix=[[", "contract.template.suffix=]]");
        TestFiles.docx(dir, "contract-template.docx", "[[companyName]] [[amount]]");
        TestFiles.docx(dir, "contract-template-simple.docx", "${companyName}");
        TestFiles.docx(dir, "template-simple-markers.docx", "{title}");
        TestFiles.docx(dir, "template-pdf.docx", "{{title}} {{content}}");
        // The copy makes the relative path src/main/resources/static/default.ttf resolve from the
        // child's working folder as well.
        Path font = dir.resolve("src/main/resources/static/default.ttf");
        Files.createDirectories(font.getParent());
        Files.copy(Paths.get("src/main/resources/static/default.ttf"), font);

        File log = dir.resolve("demo.log").toFile();
        // The child runs on the same classpath. Its stdout and stderr both go to demo.log, so the
        // assertions can search the messages it printed.
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.nornenix.demo.ConfigDemo")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // waitFor returns false if the demo is still running after 120 seconds, so the test fails
        // instead of hanging.
        assertTrue(demo.waitFor(120, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("已从工作目录自动加载配置文件"), text);
        assertTrue(text.contains("添加前缀后的路径: output/reports/FINAL_document.docx"), text);

        // The demo writes its results under output in its working folder, and each file is checked
        // for filled values.
        String output = dir.resolve("output").toString();
        assertTrue(TestFiles.docxText(output + "/contract-result.docx").contains("示例公司 10000.50"));
        assertTrue(TestFiles.docxText(output + "/contract-programmatic-config.docx").contains("编程配置公司"));
        assertTrue(TestFiles.docxText(output + "/result-custom-markers.docx").contains("自定义标记示例"));
        assertTrue(TestFiles.pdfText(output + "/result-custom-font.pdf").contains("自定义字体示例 这是使用自定义字体生成的PDF文档"));
    }
}
