/*
 * Stamps seal images onto PDF pages and adds digital signatures, reading an input PDF and writing
 * a new one at the output path. Every method that writes first creates any missing parent
 * directories. It then opens its own PdfReader, draws through a PdfStamper, and closes the stamper
 * before the reader. Each public method except isValidPdf logs any failure and rethrows it as an
 * IOException with the original as cause. The cross-page seal cuts one image into horizontal
 * bands, one per page, and falls back to addSealToPdf when only one page is in range. Signing
 * makes a new 2048-bit RSA key pair on every call, so the only state shared between calls is the
 * static logger.
 */
package org.nornenix;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PDF处理器类
 * 提供在PDF文件中添加印章、处理骑缝章等功能
 */
public class PdfProcessor {
    private static final Logger logger = Logger.getLogger(PdfProcessor.class.getName());

    /**
     * 在PDF文件中添加印章
     * @param pdfPath 输入PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF文件路径
     * @param x 印章X坐标
     * @param y 印章Y坐标
     * @param page 印章所在页码
     * @throws IOException
     * @throws DocumentException
     */
    public void addSealToPdf(String pdfPath, String sealImagePath, String outputPdfPath, 
                            float x, float y, int page) throws IOException, DocumentException {
        logger.info("开始添加印章到PDF: " + pdfPath + " -> " + outputPdfPath);
        
        // The catch covers every exception, including DocumentException and failures while loading
        // the image. Callers therefore only ever receive IOException, even though
        // DocumentException is declared.
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            File parentDir = outputFile.getParentFile();
            // If the output path is a bare file name, the parent is null and the file is written
            // to the working directory. The boolean from mkdirs is not checked, so a directory
            // that cannot be created only shows up when the FileOutputStream opens.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 加载印章图片
            Image image = Image.getInstance(sealImagePath);
            
            // 创建PDF阅读器
            PdfReader reader = new PdfReader(pdfPath);
            
            // 创建PDF印章器
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 设置图片位置（左下角坐标）
            image.setAbsolutePosition(x, y);
            
            // 缩放图片以适应100x100的区域
            image.scaleToFit(100, 100);
            
            // 获取指定页面的内容
            PdfContentByte content = stamper.getOverContent(page);
            
            // 添加图片到PDF
            content.addImage(image);
            
            // 关闭文档
            stamper.close();
            // Closing the stamper is what writes the output file, and it still reads from the
            // reader while doing so. That is why the reader is closed second.
            reader.close();
            
            logger.info("印章添加完成");
        } catch (Exception e) {
            logger.severe("添加印章出错: " + e.getMessage());
            throw new IOException("添加印章失败", e);
        }
    }
    
    /**
     * 在PDF文件中添加多个印章
     * @param pdfPath 输入PDF文件路径
     * @param sealImagePaths 印章图片路径列表
     * @param outputPdfPath 输出PDF文件路径
     * @param positions 印章位置信息列表，每个元素包含x, y, page属性
     * @throws IOException
     * @throws DocumentException
     */
    public void addMultipleSealsToPdf(String pdfPath, List<String> sealImagePaths, 
                                     String outputPdfPath, 
                                     List<Map<String, Object>> positions) throws IOException, DocumentException {
        logger.info("开始添加多个印章到PDF: " + pdfPath + " -> " + outputPdfPath);
        
        // Every seal goes into one output file through a single stamper. Several seals on the same
        // page are drawn in list order, so later ones cover earlier ones.
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 创建PDF阅读器
            PdfReader reader = new PdfReader(pdfPath);
            
            // 创建PDF印章器
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 遍历印章列表，添加到相应位置
            for (int i = 0; i < sealImagePaths.size() && i < positions.size(); i++) {
                // Paths and positions are paired by index, and the loop stops at the shorter list.
                // For example, three image paths with two position maps give two seals, and the
                // third path is never loaded.
                String sealImagePath = sealImagePaths.get(i);
                Map<String, Object> position = positions.get(i);
                
                // 加载印章图片
                Image image = Image.getInstance(sealImagePath);
                
                // 获取位置信息
                float x = Float.parseFloat(position.get("x").toString());
                // Each value is read through toString, so a Number or a numeric String both parse.
                // A missing x, y or page key throws NullPointerException, and bad text throws
                // NumberFormatException; both end up wrapped in the IOException below.
                float y = Float.parseFloat(position.get("y").toString());
                int pageNum = Integer.parseInt(position.get("page").toString());
                // Width and height are optional and default to the same 100 by 100 box that
                // addSealToPdf uses.
                float width = position.containsKey("width") ? Float.parseFloat(position.get("width").toString()) : 100;
                float height = position.containsKey("height") ? Float.parseFloat(position.get("height").toString()) : 100;
                
                // 设置图片位置和大小
                image.setAbsolutePosition(x, y);
                // scaleToFit keeps the aspect ratio. A 200x100 image in the default box becomes
                // 100x50, growing up and to the right from the lower-left corner at (x, y).
                image.scaleToFit(width, height);
                
                // 获取指定页面的内容
                PdfContentByte content = stamper.getOverContent(pageNum);
                
                // 添加图片到PDF
                content.addImage(image);
                
                // The seal number is shown one-based, while the page number is logged as given.
                logger.info("添加第" + (i+1) + "个印章到第" + pageNum + "页，位置(" + x + ", " + y + ")");
            }
            
            // 关闭文档
            stamper.close();
            reader.close();
            
            logger.info("多个印章添加完成");
        } catch (Exception e) {
            logger.severe("添加多个印章出错: " + e.getMessage());
            throw new IOException("添加多个印章失败", e);
        }
    }
    
    /**
     * 添加骑缝章到PDF文件
     * @param pdfPath 输入PDF文件路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF文件路径
     * @param startPage 骑缝章开始页码
     * @param endPage 骑缝章结束页码
     * @param yPosition 骑缝章在页面上的Y坐标位置（不指定时居中）
     * @throws IOException 
     * @throws DocumentException 
     */
    public void addCrossPaginationSeal(String pdfPath, String sealImagePath, String outputPdfPath, 
                                      int startPage, int endPage, Float yPosition) throws IOException, DocumentException {
        logger.info("开始添加骑缝印章到PDF: " + pdfPath + " -> " + outputPdfPath);
        
        // The page range is clamped to the document before anything is drawn. A single page goes
        // to the plain seal path; two or more pages each get one band of a seal whose size comes
        // from startPage.
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 创建PDF阅读器
            PdfReader reader = new PdfReader(pdfPath);
            
            // 获取PDF总页数
            int totalPagesInPdf = reader.getNumberOfPages();
            
            // 校正参数
            if (endPage <= 0 || endPage > totalPagesInPdf) {
                // An end page of zero, a negative end page, or one past the last page means "to
                // the last page". For example, 0 on a 10-page PDF becomes 10.
                endPage = totalPagesInPdf;
                logger.info("结束页码调整为PDF总页数: " + endPage);
            }
            
            if (startPage <= 0) {
                startPage = 1;
                logger.info("开始页码调整为: " + startPage);
            }
            
            // startPage is never clamped on its own and is only corrected through this swap. With
            // 10 pages, start 15 and end 0 becomes end 10, then start 10 and end min(15, 10) = 10,
            // which is a single page.
            if (startPage > endPage) {
                // 交换开始页和结束页
                logger.warning("开始页码(" + startPage + ")大于结束页码(" + endPage + "), 交换它们");
                int temp = startPage;
                startPage = endPage;
                endPage = Math.min(temp, totalPagesInPdf);
            }
            
            int pagesToStamp = endPage - startPage + 1;
            // After the clamping and swap, startPage is no greater than endPage, so this branch
            // handles a range of exactly one page.
            if (pagesToStamp <= 1) {
                logger.warning("只有一页需要盖章，无法实现骑缝效果，将使用普通印章");
                // 获取页面尺寸
                Rectangle pageSize = reader.getPageSize(startPage);
                float pageWidth = pageSize.getWidth();
                float pageHeight = pageSize.getHeight();
                
                // 页面右侧位置
                float xPosition = pageWidth - 50; // 页面右边缘往左50单位
                // In this fallback, yPos becomes the image's lower-left corner in addSealToPdf. In
                // the multi-page path below, it is the vertical centre of the seal. With
                // addSealToPdf's 100-unit box placed 50 units in from the right edge, a square
                // seal reaches 50 units past the right edge.
                float yPos = (yPosition != null) ? yPosition : (pageHeight / 2);
                
                // The reader is closed before delegating, because addSealToPdf opens its own
                // reader on the same input path and writes the same output path. Nothing has been
                // written here yet.
                reader.close();
                // 调用普通印章放置方法
                addSealToPdf(pdfPath, sealImagePath, outputPdfPath, xPosition, yPos, startPage);
                // Any IOException from addSealToPdf is caught by this method's handler and wrapped
                // again, so its cause chain has two levels.
                return;
            }
            
            // 加载印章图片
            Image sealImage = Image.getInstance(sealImagePath);
            
            // 创建PDF印章器
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));
            
            // 获取印章图片尺寸
            float originalWidth = sealImage.getWidth();
            // These are the image's own dimensions. The width-to-height ratio from them sets
            // sealWidth.
            float originalHeight = sealImage.getHeight();
            logger.info("原始印章尺寸: " + originalWidth + "x" + originalHeight);
            
            // 获取第一页的尺寸来确定骑缝章位置
            Rectangle firstPageSize = reader.getPageSize(startPage);
            float pageWidth = firstPageSize.getWidth();
            // Only startPage's height decides the seal size and default centre. Later pages
            // contribute only their width, which sets the x position.
            float pageHeight = firstPageSize.getHeight();
            
            // 计算骑缝章在整个PDF上的总尺寸
            // 印章高度不超过页面高度的30%
            float totalSealHeight = Math.min(pageHeight * 0.3f, originalHeight);
            // 印章宽度按比例缩放
            float sealWidth = totalSealHeight * originalWidth / originalHeight;
            
            // For an A4 page (842 tall), the cap is 252.6. A 200x100 image keeps height 100 and
            // width 200, while a 300x300 image becomes 252.6 by 252.6.
            logger.info("设置骑缝印章总高度: " + totalSealHeight + ", 宽度: " + sealWidth);
            
            // 计算放置位置（默认居中）
            float yPos = (yPosition != null) ? yPosition : (pageHeight / 2);
            
            // 每页的骑缝章部分高度
            float sealPortionHeight = totalSealHeight / pagesToStamp;
            
            // The seal height is shared equally among the pages in range, so 240 across 3 pages
            // gives 80 per page. More pages mean thinner bands.
            logger.info("每页印章高度: " + sealPortionHeight);
            
            // 对每个页面添加印章的不同部分
            for (int pageNum = startPage; pageNum <= endPage; pageNum++) {
                // Page k shows the k-th band from the top of the seal, which stays at one height
                // on every page. Example with height 240, band 80, yPos 400: startY is 520 and the
                // image spans 280..520. At k=0 the clip is 440..520 (the top band); at k=1 it is
                // 360..440, which is 80..160 below the image top.
                int pageIndex = pageNum - startPage; // 0-based index for the current page
                
                // 获取页面尺寸
                Rectangle pageSize = reader.getPageSize(pageNum);
                // xPos puts 80% of the seal on the page and lets the rest run past the right edge.
                // For example, width 200 on a 595-wide page gives xPos 435, and the image spans
                // 435 to 635.
                float currentPageWidth = pageSize.getWidth();
                
                // 准备印章
                Image pageImage = Image.getInstance(sealImage);
                // A separate Image is created for each page, so this page's scaling and position
                // don't change sealImage. sealWidth keeps the original ratio, so the scaled image
                // fills exactly sealWidth by totalSealHeight.
                pageImage.scaleToFit(sealWidth, totalSealHeight);
                
                // 设置X坐标 - 放在页面右侧
                float xPos = currentPageWidth - (sealWidth * 0.8f);
                
                // 确定这一页需要显示的印章部分
                float startY = yPos + (totalSealHeight / 2);
                
                // 设置完整印章图片的位置
                pageImage.setAbsolutePosition(xPos, startY - totalSealHeight);
                
                // 获取页面内容
                PdfContentByte content = stamper.getOverContent(pageNum);
                
                // 保存当前图形状态
                content.saveState();
                
                // 创建裁剪区域
                float clipY = startY - (sealPortionHeight * (pageIndex + 1));
                // The clip rectangle is as wide as the seal and one band tall. saveState and
                // restoreState around it confine the clip to this one image, so later over-content
                // on the page is not cut off.
                content.rectangle(xPos, clipY, sealWidth, sealPortionHeight);
                
                // 应用裁剪
                content.clip();
                // newPath ends the rectangle path without painting it. The clip takes effect, but
                // no outline is drawn.
                content.newPath();
                
                // 添加完整印章图片
                content.addImage(pageImage);
                
                // 恢复图形状态
                content.restoreState();
                
                // clipY is the lower edge of the band visible on this page.
                logger.info("添加骑缝印章到第" + pageNum + "页，位置(" + xPos + ", " + clipY + "), 显示区域高度: " + sealPortionHeight);
            }
            
            // 关闭文档
            stamper.close();
            reader.close();
            
            logger.info("骑缝印章添加完成");
        } catch (Exception e) {
            logger.severe("添加骑缝印章出错: " + e.getMessage());
            throw new IOException("添加骑缝印章失败", e);
        }
    }
    
    /**
     * 为PDF添加数字签名
     * @param inputPdfPath 输入PDF文件路径
     * @param outputPdfPath 输出PDF文件路径
     * @param reason 签名原因
     * @param location 签名位置
     * @param visibleSignature 是否可见签名
     * @param signatureRect 可见签名的位置和大小
     * @param signaturePage 可见签名要添加到的页面
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws DocumentException
     */
    public void signPdf(String inputPdfPath, String outputPdfPath, String reason, String location,
                       boolean visibleSignature, Rectangle signatureRect, int signaturePage) 
                       throws GeneralSecurityException, IOException, DocumentException {
        logger.info("开始为PDF添加数字签名: " + inputPdfPath + " -> " + outputPdfPath);
        
        // Each call makes a new key pair and a self-signed chain from PdfProcessorUtils.
        // Signatures from separate calls therefore use different keys.
        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 添加Bouncy Castle提供者
            // Security.addProvider ignores a provider that is already installed, so repeated calls
            // do not stack.
            Security.addProvider(new BouncyCastleProvider());
            
            // 生成密钥对
            KeyPair keyPair = generateKeyPair();
            
            // 创建PDF阅读器
            PdfReader reader = new PdfReader(inputPdfPath);
            
            // 创建PDF签名器
            FileOutputStream fos = new FileOutputStream(outputPdfPath);
            // The '\0' version keeps the input's PDF version, and the null temp file keeps the
            // work in memory. The append flag true adds the signature as a new revision after the
            // existing bytes.
            PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0', null, true);
            
            // 创建签名外观
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(reason);
            appearance.setLocation(location);
            
            // 如果是可见签名
            if (visibleSignature && signatureRect != null) {
                // A signature is visible only when the flag is set and a rectangle is given;
                // otherwise it is invisible and signaturePage is unused. The field is always named
                // "sig", and the rectangle is in page coordinates on a one-based page.
                appearance.setVisibleSignature(signatureRect, signaturePage, "sig");
            }
            
            // 使用生成的密钥对和自签名证书签名
            appearance.setCrypto(keyPair.getPrivate(), PdfProcessorUtils.createSelfSignedChain(keyPair), null,
                    PdfSignatureAppearance.WINCER_SIGNED);
            // The signature is computed and written when the stamper is closed, after setCrypto
            // has supplied the key, chain and WINCER_SIGNED filter.
            stamper.close();
            reader.close();
            
            logger.info("PDF签名完成");
        } catch (Exception e) {
            logger.severe("PDF签名出错: " + e.getMessage());
            throw new IOException("签名PDF失败", e);
        }
    }
    
    /**
     * 简化版的数字签名方法
     * @param inputPdfPath 输入PDF文件路径
     * @param outputPdfPath 输出PDF文件路径
     * @param reason 签名原因
     * @param location 签名位置
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws DocumentException
     */
    public void signPdf(String inputPdfPath, String outputPdfPath, String reason, String location)
            throws GeneralSecurityException, IOException, DocumentException {
        // 调用完整签名方法，但使用默认值
        signPdf(inputPdfPath, outputPdfPath, reason, location, false, null, 1);
    }
    
    /**
     * 获取PDF页数
     * @param pdfPath PDF文件路径
     * @return 页数
     * @throws IOException
     */
    public int getPdfPageCount(String pdfPath) throws IOException {
        try {
            // The whole file is parsed just to read the page count, and the reader is closed
            // before the count is returned.
            PdfReader reader = new PdfReader(pdfPath);
            int pageCount = reader.getNumberOfPages();
            reader.close();
            return pageCount;
        } catch (Exception e) {
            logger.severe("获取PDF页数出错: " + e.getMessage());
            throw new IOException("获取PDF页数失败", e);
        }
    }
    
    /**
     * 获取PDF页面尺寸
     * @param pdfPath PDF文件路径
     * @param pageNumber 页码
     * @return 页面尺寸矩形
     * @throws IOException
     */
    public Rectangle getPdfPageSize(String pdfPath, int pageNumber) throws IOException {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            // reader.getPageSize gives the unrotated page box, so width and height are not swapped
            // for rotated pages. pageNumber is one-based.
            Rectangle pageSize = reader.getPageSize(pageNumber);
            reader.close();
            return pageSize;
        } catch (Exception e) {
            logger.severe("获取PDF页面尺寸出错: " + e.getMessage());
            throw new IOException("获取PDF页面尺寸失败", e);
        }
    }
    
    /**
     * 生成RSA密钥对
     * @return 密钥对
     * @throws NoSuchAlgorithmException
     */
    private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        // The algorithm is looked up through the normal provider order; this method does not name
        // Bouncy Castle itself.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }
    
    /**
     * 检查PDF文件是否有效
     * @param pdfPath PDF文件路径
     * @return 是否为有效的PDF
     */
    public boolean isValidPdf(String pdfPath) {
        // This method never throws. Any parsing failure returns false after a warning, and a file
        // that parses but reports zero pages also returns false.
        try {
            PdfReader reader = new PdfReader(pdfPath);
            int pages = reader.getNumberOfPages();
            reader.close();
            return pages > 0;
        } catch (Exception e) {
            logger.warning("PDF文件无效: " + e.getMessage());
            return false;
        }
    }
}
