/*
 * Stamps seal images onto PDF pages, splits one seal across a run of pages so each page shows a
 * piece, signs PDFs with a generated or PKCS12 key, checks their signatures, and renders pages to
 * image files. The iText classes do the reading, stamping and signing, and PDFBox does the
 * rendering. Each public method is static, opens its own reader from a path and writes a separate
 * output file, so calls share no state besides the logger and need no particular order. Most
 * failures are wrapped in IOException, PdfSignException or PdfValidationException, while
 * isValidPdf turns them into false.
 */
package org.nornenix;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.nornenix.exception.PdfSignException;
import org.nornenix.exception.PdfValidationException;

public final class PdfProcessorUtils {

    /**
     * 印章位置枚举
     */
    public enum SealPosition {
        /**
         * Used only by addCrossPaginationSealAtEdge and sliceSealImage: TOP and BOTTOM cut the
         * seal into horizontal bands, LEFT and RIGHT cut it into vertical strips, and the same
         * constant picks the page edge where each piece is placed.
         */
        TOP,    // 骑缝章在上边界
        RIGHT,  // 骑缝章在右边界
        BOTTOM, // 骑缝章在下边界
        LEFT    // 骑缝章在左边界
    }

    private static final Logger logger = Logger.getLogger(PdfProcessorUtils.class.getName());

    // 私有构造函数，防止实例化
    private PdfProcessorUtils() {
        // Throwing here also stops instances created through reflection, since the private
        // modifier alone does not prevent that.
        throw new UnsupportedOperationException("工具类不应该被实例化");
    }

    /**
     * 添加印章到PDF文件
     *
     * @param pdfPath      原始PDF路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param x            印章x坐标
     * @param y            印章y坐标
     * @param pageNumber   印章所在页码(从1开始)
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addSealToPdf(String pdfPath, String sealImagePath, String outputPdfPath,
                                    float x, float y, int pageNumber) throws IOException, DocumentException {

        logger.info("开始添加印章到PDF: " + pdfPath + " -> " + outputPdfPath);

        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            // A bare name such as out.pdf has no parent, so nothing is created and the file lands
            // in the working directory.
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            // 加载印章图片
            Image image = Image.getInstance(sealImagePath);

            // 读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);
            // The output file is created here, after the seal image is read, so a missing seal
            // leaves no file behind.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));

            // 设置印章位置和大小
            image.setAbsolutePosition(x, y);
            // scaleToFit keeps the aspect ratio inside a 100 by 100 box, so a 400x200 image
            // becomes 100x50; the absolute position set above is the image's lower-left corner in
            // page units, measured from the page's bottom-left.
            image.scaleToFit(100, 100);  // 根据需要调整大小

            // 将印章添加到指定页码
            PdfContentByte content = stamper.getOverContent(pageNumber);
            // Pages are numbered from 1, and the over-content layer draws above the page's
            // existing content, so the seal covers any text beneath it.
            content.addImage(image);

            // 关闭资源
            stamper.close();
            // The stamper is closed first because closing it writes the whole output document,
            // which still reads page data from the reader.
            reader.close();

            logger.info("印章添加完成");

        } catch (Exception e) {
            logger.severe("添加印章出错: " + e.getMessage());
            // Every failure, including a DocumentException, reaches the caller as an IOException
            // whose cause is the original exception.
            throw new IOException("添加印章失败", e);
        }
    }

    /**
     * 添加多个印章到PDF
     *
     * @param pdfPath       原始PDF路径
     * @param sealImagePaths 印章图片路径列表
     * @param outputPdfPath 输出PDF路径
     * @param positions     印章位置列表 [x,y,page]
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addMultipleSealsToPdf(String pdfPath, List<String> sealImagePaths,
                                             String outputPdfPath, List<Map<String, Object>> positions)
            throws IOException, DocumentException {

        logger.info("开始添加多个印章到PDF: " + pdfPath + " -> " + outputPdfPath);

        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            // 读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));

            // 添加每个印章
            for (int i = 0; i < sealImagePaths.size() && i < positions.size(); i++) {
                String sealImagePath = sealImagePaths.get(i);
                // Values are read through toString, so either a Number or a numeric String works;
                // a missing x, y or page key makes toString throw a NullPointerException, which
                // the catch below wraps in an IOException.
                Map<String, Object> position = positions.get(i);

                // 加载印章图片
                Image image = Image.getInstance(sealImagePath);

                // 获取位置参数
                float x = Float.parseFloat(position.get("x").toString());
                float y = Float.parseFloat(position.get("y").toString());
                int pageNum = Integer.parseInt(position.get("page").toString());
                // Width and height are optional and default to the same 100-unit box used by
                // addSealToPdf.
                float width = position.containsKey("width") ?
                        Float.parseFloat(position.get("width").toString()) : 100;
                float height = position.containsKey("height") ?
                        Float.parseFloat(position.get("height").toString()) : 100;

                // 设置印章位置和大小
                image.setAbsolutePosition(x, y);
                // The map's width and height bound the box rather than fix the size, so a 300x300
                // image with width 80 and height 120 ends up 80x80.
                image.scaleToFit(width, height);

                // 将印章添加到指定页码
                PdfContentByte content = stamper.getOverContent(pageNum);
                // Seals on the same page are drawn in list order, so a later seal covers an
                // earlier one where they overlap.
                content.addImage(image);

                logger.info("添加第" + (i+1) + "个印章到第" + pageNum + "页，位置(" + x + ", " + y + ")");
            }

            // 关闭资源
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
     * 骑缝章会根据PDF实际页数均匀切割，实现"一页一张"效果
     *
     * @param pdfPath       原始PDF路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage     骑缝章起始页码(从1开始)
     * @param endPage       骑缝章结束页码(包含)，如果为-1则自动使用PDF最后一页
     * @param yPosition     可选，Y轴位置，如果为null则垂直居中
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addCrossPaginationSeal(String pdfPath, String sealImagePath,
        String outputPdfPath, int startPage, int endPage,
        Float yPosition)
        throws IOException, DocumentException {

        logger.info("开始添加骑缝印章到PDF: " + pdfPath + " -> " + outputPdfPath);

        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            // 读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);

// 获取实际PDF的页数
            int totalPagesInPdf = reader.getNumberOfPages();

// 调整结束页码为PDF实际页数
            if (endPage <= 0 || endPage > totalPagesInPdf) {
                // An endPage of -1, 0 or one past the end is replaced by the page count, so -1 on
                // a 10-page file means page 10.
                endPage = totalPagesInPdf;
                logger.info("结束页码调整为PDF总页数: " + endPage);
            }

// 确保起始页码大于0
            if (startPage <= 0) {
                startPage = 1;
                logger.info("开始页码调整为: " + startPage);
            }

// 确保起始页码小于等于结束页码
            if (startPage > endPage) {
                logger.warning("开始页码(" + startPage + ")大于结束页码(" + endPage + "), 交换它们");
                int temp = startPage;
                startPage = endPage;
                // Example on a 10-page file: start 5 and end 3 become 3 and 5, while start 12 with
                // end -1 first gets end 10, then start 10 and end min(12, 10) = 10, which is a
                // single page.
                endPage = Math.min(temp, totalPagesInPdf);
            }

// 计算需要骑缝盖章的页数
            int pagesToStamp = endPage - startPage + 1;

// 如果不需要分割（只有1页），则使用普通印章
            if (pagesToStamp <= 1) {
                // With one page there is nothing to split, so the whole seal is stamped once near
                // the right edge of that page.
                logger.warning("只有一页需要盖章，无法实现骑缝效果，将使用普通印章");
                Rectangle pageSize = reader.getPageSize(startPage);
                float pageWidth = pageSize.getWidth();
                float pageHeight = pageSize.getHeight();

                // 计算骑缝章的位置（右侧偏移）
                float xPosition = pageWidth - 50;
                float yPos = yPosition != null ? yPosition : pageHeight / 2;

                // The reader must be closed here because addSealToPdf opens its own reader on the
                // same input and writes the same output path; any failure it throws reaches the
                // catch below and is wrapped again.
                reader.close(); // 关闭reader，调用原有方法会重新打开
                // x is 50 units left of the page's right edge and addSealToPdf fits the seal in a
                // 100-unit box, so up to half of its width can lie past the edge.
                addSealToPdf(pdfPath, sealImagePath, outputPdfPath, xPosition, yPos, startPage);
                return;
            }

// 读取印章图片
            Image sealImage = Image.getInstance(sealImagePath);
            // The stamper opens the output only after the seal image loads, so a missing image
            // leaves no output file.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));

// 原始印章总尺寸
            float originalWidth = sealImage.getWidth();
            float originalHeight = sealImage.getHeight();

            logger.info("原始印章尺寸: " + originalWidth + "x" + originalHeight);

// 计算适合的印章总尺寸
            Rectangle firstPageSize = reader.getPageSize(startPage);
            float pageWidth = firstPageSize.getWidth();
            float pageHeight = firstPageSize.getHeight();

// 设置印章总高度，约为页面高度的30%
            float totalSealHeight = Math.min(pageHeight * 0.3f, originalHeight);
// 按印章原始比例设置宽度
            float sealWidth = (totalSealHeight * originalWidth) / originalHeight;

            // Sizes come from the start page only: on a 595x842 page with a 300x300 image, the
            // height is min(252.6, 300) = 252.6 and the width is 252.6 * 300 / 300 = 252.6.
            logger.info("设置骑缝印章总高度: " + totalSealHeight + ", 宽度: " + sealWidth);

// 确定Y位置（垂直居中）
            float yPos = yPosition != null ? yPosition : pageHeight / 2;

// 计算每页应分配的印章高度
            float sealPortionHeight = totalSealHeight / pagesToStamp;
            // Each page shows an equal horizontal band of the seal; continuing the example over 3
            // pages, each band is 252.6 / 3 = 84.2 units tall.
            logger.info("每页印章高度: " + sealPortionHeight);

// 为每一页创建印章图片并定位
            for (int page = startPage; page <= endPage; page++) {
                // pageIndex 0 is the first stamped page and shows the top band; each later page
                // shows the next band down.
                int pageIndex = page - startPage; // 从0开始的页索引（相对于盖章范围）

// 获取当前页面尺寸
                Rectangle pageSize = reader.getPageSize(page);
                // Only the width is read per page, so the x position follows each page's right
                // edge while the vertical placement stays based on the start page.
                float currentPageWidth = pageSize.getWidth();

// 克隆印章图片
                Image pageImage = Image.getInstance(sealImage);
                // Scaling to sealWidth by totalSealHeight gives the full seal exactly that size,
                // because sealWidth was derived from the image's own ratio.
                pageImage.scaleToFit(sealWidth, totalSealHeight);

// 设置印章位置 - 放在页面右侧，部分超出页面外
                float xPos = currentPageWidth - sealWidth * 0.8f; // 让印章约80%在页面内，其余在页面外

// 设置该页印章的绝对Y位置和裁剪区域
// 关键：绘制整个印章，但使用裁剪路径只显示对应部分
                float startY = yPos + (totalSealHeight / 2);
                // startY is the top of the whole seal, so the lower-left corner is one full seal
                // height below it; every page draws the complete image at this same spot and only
                // the clip below changes.
                pageImage.setAbsolutePosition(xPos, startY - totalSealHeight);

// 获取当前页的内容层
                PdfContentByte content = stamper.getOverContent(page);

// 保存图形状态 - 重要！必须在操作前保存
                content.saveState();

// 关键技术：使用裁剪路径限制印章显示部分
// 先定义裁剪区域 - 确保在图像之前完成
                float clipY = startY - (sealPortionHeight * (pageIndex + 1));
                // The clip rectangle is sealWidth wide and one strip tall. With the seal's top at
                // 520 and strips of 60, pageIndex 1 gives clipY = 520 - 120 = 400, so the window
                // is 400..460. That is rows 60..120 from the image top, the second strip.
                content.rectangle(xPos, clipY, sealWidth, sealPortionHeight);
                // A PDF clipping path only takes effect with the next path-painting operator, so
                // the path is set as the clip here and then ended.
                content.clip(); // 应用裁剪路径
                // newPath ends the rectangle without filling or stroking it, so the clip applies
                // and no visible box is drawn.
                content.newPath(); // 必须调用此方法来重置内部状态

// 现在绘制整个印章图片，它会被裁剪路径限制
                content.addImage(pageImage);

// 恢复图形状态（释放裁剪路径）
                content.restoreState();

                logger.info("添加骑缝印章到第" + page + "页，位置(" + xPos + ", " + clipY +
                    "), 显示区域高度: " + sealPortionHeight);
            }

// 关闭资源
            stamper.close();
            reader.close();

            logger.info("骑缝印章添加完成");

        } catch (Exception e) {
            logger.severe("添加骑缝印章出错: " + e.getMessage());
            throw new IOException("添加骑缝印章失败", e);
        }
    }


    /**
     * 添加骑缝章到PDF文件
     *
     * @param pdfPath       原始PDF路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage     骑缝章起始页码(从1开始)
     * @param endPage       骑缝章结束页码(包含)
     * @param position      印章位置(TOP, RIGHT, BOTTOM, LEFT)
     * @param sealSize      印章总大小
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addCrossPaginationSealAtEdge(String pdfPath, String sealImagePath,
                                                    String outputPdfPath, int startPage, int endPage,
                                                    SealPosition position, float sealSize)
            throws IOException, DocumentException {

        logger.info("开始添加骑缝印章到PDF: " + pdfPath + " -> " + outputPdfPath + ", 位置: " + position);

        try {
            // 确保输出目录存在
            File outputFile = new File(outputPdfPath);
            if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            // 读取PDF文件
            PdfReader reader = new PdfReader(pdfPath);

            // 获取PDF的实际页数，确保endPage不超过实际页数
            int totalPages = reader.getNumberOfPages();
            if (endPage <= 0 || endPage > totalPages) {
                endPage = totalPages;
            }

            // 确保起始页码有效
            if (startPage <= 0) {
                startPage = 1;
            }

            // 确保起始页码小于等于结束页码
            if (startPage > endPage) {
                int temp = startPage;
                startPage = endPage;
                endPage = Math.min(temp, totalPages);
            }

            // 计算需要盖章的页数
            int pagesToStamp = endPage - startPage + 1;
            // Unlike addCrossPaginationSeal, there is no single-seal fallback: the method returns
            // before the stamper is created, so no output file is written.
            if (pagesToStamp <= 1) {
                logger.warning("只有一页需要盖章，无法实现骑缝效果");
                reader.close();
                return;
            }

            // Slicing runs before the stamper is created, so a seal image that cannot be read or
            // cut leaves no output file.
            logger.info("将在第" + startPage + "页到第" + endPage + "页添加骑缝印章，共" + pagesToStamp + "页");

            // 预处理切割印章图片（完整切割）
            Image[] sealParts = sliceSealImage(sealImagePath, pagesToStamp, position, sealSize);

            // 读取起始页以获取尺寸
            Rectangle pageSize = reader.getPageSize(startPage);
            float pageWidth = pageSize.getWidth();
            float pageHeight = pageSize.getHeight();
            // The start page's size is used to place the seal on every page, so pages of other
            // sizes receive the same coordinates.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outputPdfPath));

            // 为每一页添加对应的印章片段
            for (int i = 0; i < pagesToStamp; i++) {
                // Slice i goes on page startPage + i; with TOP or BOTTOM the first page gets the
                // top band, and with LEFT or RIGHT it gets the leftmost strip.
                int pageNum = startPage + i;

                // 当前页的印章片段
                Image sealPart = sealParts[i];

                // 印章放置位置
                float x, y;

                // 根据位置设置坐标
                switch (position) {
                    // A null position already takes the strip-cutting branch in sliceSealImage,
                    // and then the switch itself throws a NullPointerException, which the catch
                    // below wraps.
                    case TOP:          // 印章在顶部边缘，印章按高度切割（上下平分）
                        x = (pageWidth - sealPart.getScaledWidth()) / 2;  // 印章居中
                        // Each band's top edge sits 10 units below the page's top edge, using the
                        // band's scaled height.
                        y = pageHeight - sealPart.getScaledHeight() - 10; // 靠近顶部，留10单位边距
                        break;

                    case BOTTOM:       // 印章在底部边缘，印章按高度切割（上下平分）
                        x = (pageWidth - sealPart.getScaledWidth()) / 2;  // 印章居中
                        // The band's bottom edge sits 10 units above the page's bottom edge,
                        // centered horizontally like TOP.
                        y = 10;                                           // 靠近底部，留10单位边距
                        break;

                    case LEFT:         // 印章在左侧边缘，印章按宽度切割（左右平分）
                        // The strip's left edge sits 10 units in from the left edge, and it is
                        // centered vertically.
                        x = 10;                                           // 靠近左边，留10单位边距
                        y = (pageHeight - sealPart.getScaledHeight()) / 2; // 印章垂直居中
                        break;

                    case RIGHT:        // 印章在右侧边缘，印章按宽度切割（左右平分）
                    default:           // 默认为右侧
                        // Example with a 300x300 seal, 3 pages and size 150: each strip is 100x300
                        // and is scaled to 50x150, so on a 595x842 page x = 595 - 50 - 10 = 535
                        // and y = (842 - 150) / 2 = 346.
                        x = pageWidth - sealPart.getScaledWidth() - 10;   // 靠近右边，留10单位边距
                        y = (pageHeight - sealPart.getScaledHeight()) / 2; // 印章垂直居中
                        break;
                }

                // 设置此切片的位置
                sealPart.setAbsolutePosition(x, y);

                // 获取当前页的内容层
                PdfContentByte content = stamper.getOverContent(pageNum);

                // 添加印章片段
                content.addImage(sealPart);

                logger.info("第" + pageNum + "页骑缝印章片段添加完成，位置(" + x + ", " + y + "), 尺寸(" +
                        sealPart.getScaledWidth() + ", " + sealPart.getScaledHeight() + ")");
            }

            // 关闭资源
            stamper.close();
            reader.close();

            logger.info("骑缝印章添加完成");

        } catch (Exception e) {
            logger.severe("添加骑缝印章出错: " + e.getMessage());
            throw new IOException("添加骑缝印章失败", e);
        }
    }

    /**
     * 将印章图片切割为多份
     *
     * @param sealImagePath 印章图片路径
     * @param parts         需要切割的份数
     * @param position      印章位置
     * @param maxSize       最大尺寸（用于统一缩放）
     * @return 切割后的印章片段数组
     * @throws IOException      如果图片处理失败
     * @throws DocumentException 如果PDF处理失败
     */
    private static Image[] sliceSealImage(String sealImagePath, int parts,
                                          SealPosition position, float maxSize) throws IOException, DocumentException {

        logger.info("开始切割印章图片，切割份数: " + parts + ", 位置: " + position);

        // 读取原始印章图片
        BufferedImage originalImg = ImageIO.read(new File(sealImagePath));
        int originalWidth = originalImg.getWidth();
        int originalHeight = originalImg.getHeight();

        // 准备结果数组
        Image[] result = new Image[parts];

        // 准备缓冲区和图片写入器
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoder name is whatever follows the last dot, so seal.png gives png; with no dot,
        // lastIndexOf returns -1 and the whole path is used as the name.
        String format = sealImagePath.substring(sealImagePath.lastIndexOf('.') + 1);

        try {
            // 根据位置切割印章
            for (int i = 0; i < parts; i++) {
                // 当前切割的子图片
                BufferedImage slicedImg;

                // 根据骑缝位置切割不同方向
                if (position == SealPosition.TOP || position == SealPosition.BOTTOM) {
                    // 按高度切割 - 上下切割
                    int sliceHeight = originalHeight / parts;
                    // Integer division leaves a remainder in the last band: a 301-pixel-tall image
                    // cut in 3 gives bands of 100, 100 and 101 starting at rows 0, 100 and 200.
                    int y = i * sliceHeight;
                    // 如果最后一片，需要确保覆盖所有高度
                    int actualHeight = (i == parts - 1) ? (originalHeight - y) : sliceHeight;
                    // Each band spans the full image width, so only the height is divided.
                    slicedImg = originalImg.getSubimage(0, y, originalWidth, actualHeight);
                } else {
                    // 按宽度切割 - 左右切割
                    int sliceWidth = originalWidth / parts;
                    int x = i * sliceWidth;
                    // 如果最后一片，需要确保覆盖所有宽度
                    int actualWidth = (i == parts - 1) ? (originalWidth - x) : sliceWidth;
                    // Width is divided the same way, with the last strip absorbing the leftover
                    // columns, while each strip keeps the full height.
                    slicedImg = originalImg.getSubimage(x, 0, actualWidth, originalHeight);
                }

                // 将BufferedImage转换为iText Image
                ImageIO.write(slicedImg, format, out);
                // The slice is re-encoded in the source file's format and loaded from those bytes,
                // because the iText Image is built here from encoded image data.
                Image img = Image.getInstance(out.toByteArray());

                // 使用相同的最大尺寸缩放所有图片
                // 保持各片段的比例一致性
                img.scaleToFit(maxSize, maxSize);

                // Each slice is scaled on its own to fit a maxSize square: a 100x300 strip with
                // maxSize 150 becomes 50x150, and a remainder slice that differs in size can get a
                // slightly different factor.
                result[i] = img;

                out.flush();
                // reset empties the buffer so the next toByteArray holds only the next slice;
                // without it, each call would also return the earlier slices' bytes.
                out.reset();

                logger.info("切割第" + (i + 1) + "片完成，原始尺寸: " +
                        slicedImg.getWidth() + "x" + slicedImg.getHeight() +
                        ", 缩放后尺寸: " + img.getScaledWidth() + "x" + img.getScaledHeight());
            }
        } finally {
            // Closing a ByteArrayOutputStream releases nothing, but it sits in finally so the
            // buffer is closed on every path out of the loop.
            out.close();
        }

        logger.info("印章图片切割完成");
        return result;
    }

    /**
     * 使用默认大小在页面右侧添加骑缝章
     *
     * @param pdfPath       原始PDF路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage     骑缝章起始页码(从1开始)
     * @param endPage       骑缝章结束页码(包含)
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addCrossPaginationSealAtEdge(String pdfPath, String sealImagePath,
                                                    String outputPdfPath, int startPage, int endPage)
            throws IOException, DocumentException {
        // Delegates with the RIGHT edge and a 150-unit size box for each slice.
        addCrossPaginationSealAtEdge(pdfPath, sealImagePath, outputPdfPath, startPage, endPage,
                SealPosition.RIGHT, 150);
    }

    /**
     * 使用默认大小在指定位置添加骑缝章
     *
     * @param pdfPath       原始PDF路径
     * @param sealImagePath 印章图片路径
     * @param outputPdfPath 输出PDF路径
     * @param startPage     骑缝章起始页码(从1开始)
     * @param endPage       骑缝章结束页码(包含)
     * @param position      印章位置
     * @throws IOException       如果读取或写入文件失败
     * @throws DocumentException 如果PDF处理有问题
     */
    public static void addCrossPaginationSealAtEdge(String pdfPath, String sealImagePath,
                                                    String outputPdfPath, int startPage, int endPage,
                                                    SealPosition position)
            throws IOException, DocumentException {
        // Same 150-unit default as the overload above, with the caller's edge.
        addCrossPaginationSealAtEdge(pdfPath, sealImagePath, outputPdfPath, startPage, endPage,
                position, 150);
    }

    /**
     * 为PDF添加数字签名
     *
     * @param inputPdfPath  输入PDF文件路径
     * @param outputPdfPath 输出PDF文件路径
     * @param reason        签名原因
     * @param location      签名位置
     * @param visibleSignature 是否显示可见签名
     * @param signatureRect 签名区域矩形(可见签名时使用)
     * @param signaturePage 签名所在页(可见签名时使用)
     * @throws GeneralSecurityException 如果签名过程中发生安全错误
     * @throws IOException              如果读取或写入文件失败
     * @throws DocumentException        如果PDF处理有问题
     */
    public static void signPdf(String inputPdfPath, String outputPdfPath,
                               String reason, String location,
                               boolean visibleSignature,
                               Rectangle signatureRect,
                               int signaturePage) throws GeneralSecurityException, IOException, DocumentException {
        logger.info("开始为PDF添加数字签名: " + inputPdfPath + " -> " + outputPdfPath);

        try {
            // 读取PDF文档
            PdfReader reader = new PdfReader(inputPdfPath);
            FileOutputStream fos = new FileOutputStream(outputPdfPath);
            // The '\0' version keeps the input's PDF version, the null temp file builds the signed
            // copy in memory, and append mode true adds the signature as a new revision without
            // rewriting earlier ones.
            PdfStamper stamper = PdfStamper.createSignature(reader, fos, '\0', null, true);

            // 获取签名外观
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(reason);
            // Reason and location are stored as text in the signature dictionary and do not affect
            // the cryptographic check.
            appearance.setLocation(location);

            // 设置可见签名
            if (visibleSignature && signatureRect != null) {
                // Without a rectangle, or when visibleSignature is false, the signature is
                // invisible and signaturePage is ignored; the visible field is named sig.
                appearance.setVisibleSignature(signatureRect, signaturePage, "sig");
            }
            // 使用新生成的密钥对和自签名证书签名（使用正式证书见 signPdfWithPKCS12）
            KeyPair keyPair = generateKeyPair();
            // A new 2048-bit RSA key and a one-certificate self-signed chain are made on every
            // call, so each output is signed by a different identity; the null argument passes no
            // CRLs.
            appearance.setCrypto(keyPair.getPrivate(), createSelfSignedChain(keyPair), null,
                    PdfSignatureAppearance.WINCER_SIGNED);
            // With setCrypto set, closing the stamper computes the signature over the document
            // bytes and writes the signed file.
            stamper.close();
            reader.close();

            logger.info("PDF签名完成（自签名证书）");

        } catch (Exception e) {
            logger.severe("PDF签名出错: " + e.getMessage());
            // The GeneralSecurityException and DocumentException declared above also reach callers
            // only as the cause of this IOException.
            throw new IOException("签名PDF失败", e);
        }
    }

    /**
     * 为PDF添加简单的数字签名
     *
     * @param inputPdfPath  输入PDF文件路径
     * @param outputPdfPath 输出PDF文件路径
     * @param reason        签名原因
     * @param location      签名位置
     * @throws GeneralSecurityException 如果签名过程中发生安全错误
     * @throws IOException              如果读取或写入文件失败
     * @throws DocumentException        如果PDF处理有问题
     */
    public static void signPdf(String inputPdfPath, String outputPdfPath,
                               String reason, String location)
            throws GeneralSecurityException, IOException, DocumentException {
        // Delegates to an invisible signature, so the page number 1 is never used.
        signPdf(inputPdfPath, outputPdfPath, reason, location, false, null, 1);
    }

    /**
     * 使用PKCS12证书签名 PDF。
     */
    public static void signPdfWithPKCS12(String inputPdfPath,
            String outputPdfPath,
            String pkcs12Path,
            String pkcs12Password,
            String reason,
            String location,
            boolean visibleSignature,
            Rectangle signatureRect,
            int signaturePage,
            int certificationLevel) throws PdfSignException {
        try {
            // addProvider does nothing and returns -1 if Bouncy Castle is already installed, so
            // repeated calls do not stack providers.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream fis = new FileInputStream(pkcs12Path)) {
                // The same password unlocks the keystore here and the private key below.
                keyStore.load(fis, pkcs12Password.toCharArray());
            }
            String alias = null;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String candidate = aliases.nextElement();
                if (keyStore.isKeyEntry(candidate)) {
                    alias = candidate;
                    // The first alias that holds a key entry is used, in the keystore's
                    // enumeration order; certificate-only entries are skipped.
                    break;
                }
            }
            if (alias == null) {
                throw new PdfSignException("未在证书中找到可用私钥条目");
            }
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pkcs12Password.toCharArray());
            // The chain comes from the same alias, so it matches the chosen key.
            Certificate[] chain = keyStore.getCertificateChain(alias);

            PdfReader reader = new PdfReader(inputPdfPath);
            FileOutputStream os = new FileOutputStream(outputPdfPath);
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            appearance.setReason(reason);
            appearance.setLocation(location);
            // The level is passed to iText unchanged; the visible field below is named Signature1,
            // unlike the sig name used by signPdf.
            appearance.setCertificationLevel(certificationLevel);

            if (visibleSignature && signatureRect != null) {
                appearance.setVisibleSignature(signatureRect, signaturePage, "Signature1");
            }
            appearance.setCrypto(privateKey, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
            stamper.close();
            reader.close();
            logger.info("PDF签名完成且设置了认证级别: " + certificationLevel);
        } catch (PdfSignException e) {
            // Rethrown as is so that the missing-key error above is not wrapped a second time by
            // the general catch.
            throw e;
        } catch (Exception e) {
            throw new PdfSignException("PDF签名失败: " + e.getMessage(), e);
        }
    }

    /**
     * 验证PDF文件中的所有数字签名
     *
     * @param pdfPath PDF文件路径
     * @return 如果PDF包含且所有签名均有效返回true，否则返回false
     * @throws PdfValidationException 包装低层异常，保留原始原因
     */
    public static boolean verifyPdfSignatures(String pdfPath) throws PdfValidationException {
        // Declared outside the try so the finally block can close the reader after an early return
        // or a failure.
        PdfReader reader = null;
        try {
            reader = new PdfReader(pdfPath);
            AcroFields fields = reader.getAcroFields();
            List<String> names = fields.getSignatureNames();
            // A file with no signature fields is reported as false, not as an error.
            if (names == null || names.isEmpty()) {
                logger.warning("PDF未包含任何签名");
                return false;
            }
            boolean allValid = true;
            boolean wholeDocumentSigned = false;
            for (String name : names) {
                PdfPKCS7 pkcs7 = fields.verifySignature(name);
                // verify checks that the signature value and the digest of the signed byte ranges
                // still match.
                boolean valid = pkcs7.verify();
                logger.info("签名 '" + name + "' 验证结果: " + valid);
                if (!valid) {
                    allValid = false;
                }
                // Only the latest signature can cover the whole file; content appended after it
                // leaves every signature short of the end.
                wholeDocumentSigned |= fields.signatureCoversWholeDocument(name);
            }
            // Example with two signatures that are both valid, where content was appended after
            // the second: neither covers the whole file, so the result is false.
            return allValid && wholeDocumentSigned;
        } catch (PdfValidationException e) {
            throw e;
        } catch (Exception ex) {
            throw new PdfValidationException("PDF验签失败: " + ex.getMessage(), ex);
        } finally {
            if (reader != null) {
                // The null check covers a PdfReader constructor that threw before any reader
                // existed.
                reader.close();
            }
        }
    }

    /**
     * 获取PDF文件的页数
     *
     * @param pdfPath PDF文件路径
     * @return PDF页数
     * @throws IOException 如果读取文件失败
     */
    public static int getPdfPageCount(String pdfPath) throws IOException {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            int pageCount = reader.getNumberOfPages();
            // The reader is only opened to count pages; the count is taken before closing.
            reader.close();
            return pageCount;
        } catch (Exception e) {
            logger.severe("获取PDF页数出错: " + e.getMessage());
            throw new IOException("获取PDF页数失败", e);
        }
    }

    /**
     * 获取PDF页面尺寸
     *
     * @param pdfPath    PDF文件路径
     * @param pageNumber 页码(从1开始)
     * @return 页面尺寸
     * @throws IOException 如果读取文件失败
     */
    public static Rectangle getPdfPageSize(String pdfPath, int pageNumber) throws IOException {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            // getPageSize gives the page's media box without applying the page's rotation.
            Rectangle pageSize = reader.getPageSize(pageNumber);
            reader.close();
            return pageSize;
        } catch (Exception e) {
            logger.severe("获取PDF页面尺寸出错: " + e.getMessage());
            throw new IOException("获取PDF页面尺寸失败", e);
        }
    }

    /**
     * 生成密钥对
     *
     * @return 生成的密钥对
     * @throws NoSuchAlgorithmException 如果算法不可用
     */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // RSA with a 2048-bit modulus; the keys exist only in memory for the one signing call.
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    /**
     * 为密钥对生成自签名X.509证书链
     *
     * @param keyPair 密钥对
     * @return 只含一张自签名证书的证书链
     * @throws GeneralSecurityException 如果证书生成失败
     */
    public static Certificate[] createSelfSignedChain(KeyPair keyPair) throws GeneralSecurityException {
        // Subject and issuer are the same name, and the certificate is signed with the key it
        // certifies, which makes it self-signed.
        X500Principal subject = new X500Principal("CN=contract-utils");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // The serial is the current time in milliseconds, so two chains made in the same
        // millisecond share a serial number.
        generator.setSerialNumber(BigInteger.valueOf(now));
        generator.setIssuerDN(subject);
        generator.setSubjectDN(subject);
        // Starting validity one minute in the past means the certificate is already valid when the
        // signature is made.
        generator.setNotBefore(new Date(now - 60_000L));
        // 365L makes the product long arithmetic: 31,536,000,000 ms would overflow an int, whose
        // maximum is about 2.1 billion.
        generator.setNotAfter(new Date(now + 365L * 24 * 60 * 60 * 1000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // A one-element chain whose certificate has the public key from the pair and is signed
        // with the matching private key.
        return new Certificate[] {generator.generate(keyPair.getPrivate())};
    }

    /**
     * 检查PDF文件是否有效
     *
     * @param pdfPath PDF文件路径
     * @return 如果PDF文件有效返回true，否则返回false
     */
    public static boolean isValidPdf(String pdfPath) {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            int pages = reader.getNumberOfPages();
            reader.close();
            // A file that opens but reports zero pages is treated as invalid, the same as any
            // failure to parse.
            return pages > 0;
        } catch (Exception e) {
            logger.warning("PDF文件无效: " + e.getMessage());
            return false;
        }
    }

    /**
     * 将PDF文档转换为图片
     * 
     * @param pdfPath PDF文档路径
     * @param outputDir 输出图片目录
     * @param imageFormat 图片格式 (png, jpg)
     * @return 生成的图片文件路径列表
     * @throws IOException 如果转换过程中发生I/O错误
     */
    public static List<String> convertPdfToImages(String pdfPath, String outputDir, String imageFormat) throws IOException {
        logger.info("开始将PDF转换为图片: " + pdfPath);
        List<String> imageFilePaths = new ArrayList<>();
        
        try {
            // 确保输出目录存在
            File outputDirectory = new File(outputDir);
            // Unlike the stamping methods, this creates the directory itself, since files are
            // written inside it.
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }
            
            // 确保图片格式正确
            String format = imageFormat.toLowerCase();
            // Case is ignored, so JPG becomes jpg; any other value such as gif falls back to png,
            // and a null format throws a NullPointerException that the outer catch wraps.
            if (!format.equals("png") && !format.equals("jpg") && !format.equals("jpeg")) {
                format = "png"; // 默认使用PNG格式
                logger.warning("未支持的图片格式，使用默认格式PNG");
            }
            
            // 打开PDF文档
            PDDocument document = PDDocument.load(new File(pdfPath));
            // The inner finally closes the PDDocument even when a page fails to render, before the
            // outer catch sees an error.
            try {
                // 创建PDF渲染器
                PDFRenderer renderer = new PDFRenderer(document);
                // PDFBox pages are numbered from 0, while file names and log messages use page
                // numbers from 1.
                int pageCount = document.getNumberOfPages();
                logger.info("PDF共有 " + pageCount + " 页");
                
                // 遍历所有页面
                for (int i = 0; i < pageCount; i++) {
                    // Rendering at 300 DPI scales each 72-unit inch to 300 pixels, so a 595x842
                    // page becomes about 2479 by 3508 pixels; the RGB type has no alpha channel,
                    // which the jpg writer needs.
                    try {
                        // 渲染页面为图片，设置DPI为300以提高质量
                        BufferedImage image = renderer.renderImageWithDPI(i, 300, ImageType.RGB);
                        
                        // 生成输出文件路径
                        String fileName = String.format("%s/page_%03d.%s", outputDir, i + 1, format);
                        // Names use three padded digits, so page 7 becomes page_007.png; page 1000
                        // and beyond get four digits.
                        File imageFile = new File(fileName);
                        
                        // 保存图片
                        ImageIO.write(image, format, imageFile);
                        // The path is added only after the write returns, so a page that fails is
                        // left out of the list.
                        imageFilePaths.add(fileName);
                        
                        logger.info("生成页面图片: " + fileName);
                    } catch (Exception e) {
                        // A page error is logged and skipped, so the list can be shorter than the
                        // page count and have gaps in its numbering.
                        logger.warning("处理页面 " + (i + 1) + " 出错: " + e.getMessage());
                        // 继续处理下一页
                    }
                }
            } finally {
                // 确保关闭PDF文档
                document.close();
            }
            
            logger.info("PDF转图片完成，共生成 " + imageFilePaths.size() + " 个文件");
            // The list holds paths in page order, joined to outputDir with a forward slash.
            return imageFilePaths;
            
        } catch (Exception e) {
            logger.severe("PDF转图片出错: " + e.getMessage());
            // Only failures outside the per-page loop, such as an unreadable PDF, end the
            // conversion with an exception.
            throw new IOException("PDF转图片失败", e);
        }
    }
    
    /**
     * 将PDF文档转换为PNG图片（默认格式）
     * 
     * @param pdfPath PDF文档路径
     * @param outputDir 输出图片目录
     * @return 生成的图片文件路径列表
     * @throws IOException 如果转换过程中发生I/O错误
     */
    public static List<String> convertPdfToImages(String pdfPath, String outputDir) throws IOException {
        // Delegates with png, so the per-page behavior and 300 DPI rendering are the same as
        // above.
        return convertPdfToImages(pdfPath, outputDir, "png");
    }
}
