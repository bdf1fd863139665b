/*
 * Builds and edits PDF byte arrays and files. HTML is rendered to PDF through openhtmltopdf, with
 * Batik drawing SVG. PDFBox is used either to append A4 pages carrying centered text, a scaled
 * image and a corner logo, or to rasterize every page of an existing PDF and redraw it with a
 * footer image. Two images are loaded once from the classpath in the static block and shared by
 * all callers. The draw helpers work in PDF points with the origin at the bottom-left, so a top
 * margin is subtracted from the page height while a bottom margin is used directly as the y
 * coordinate.
 */
package com.dortavik.expense.invoicing.utils;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.svgsupport.BatikSVGDrawer;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfUtils {

    private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);

    /**
     * Loaded from the classpath in the static initializer and drawn at the bottom-right by the
     * logo helper; it is public and not final, so it is shared across every caller.
     */
    public static BufferedImage dortavikLogo;

    /**
     * Footer image drawn at the bottom of every page produced by addFooterToPdf.
     */
    public static BufferedImage footer;

    static {
        ClassLoader classLoader = PdfUtils.class.getClassLoader();
        // An IOException while reading either image is logged rather than rethrown, so the class
        // still initializes; a field whose read did not complete keeps its default null.
        try {
            dortavikLogo = ImageIO.read(classLoader.getResourceAsStream("DortavikLogo.png"));
            footer = ImageIO.read(classLoader.getResourceAsStream("footer.png"));
        }
        catch (IOException e) {
            log.error("Exception while reading dortavik log file from resources : {}", ExceptionUtils.getFullStackTrace(e));
        }
    }

    public static byte[] generatePdf(String html) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // A new builder is made per call, so calls share no renderer state; without a page-size
        // override the page size is left to the HTML or the renderer's default.
        PdfRendererBuilder builder = new PdfRendererBuilder().useSVGDrawer(new BatikSVGDrawer()).withHtmlContent(html, null);
        builder.toStream(os);
        // run() renders and writes the whole PDF into the stream before returning, so the bytes
        // read below are complete.
        builder.run();
        try {
            os.close();
        }
        catch (IOException ioe) {
            log.error("Exception while closing output stream");
        }
        return os.toByteArray();
    }

    public static byte[] generatePdfClipped(String html) throws Exception{
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder().useSVGDrawer(new BatikSVGDrawer()).withHtmlContent(html, null);
        // Sets a 210 x 260 mm default page, which is A4 width but 37 mm shorter than A4's 297 mm;
        // it applies where the HTML sets no page size of its own.
        builder.useDefaultPageSize(210f, 260, PdfRendererBuilder.PageSizeUnits.MM);
        builder.toStream(os);
        builder.run();
        try {
            os.close();
        }
        catch (IOException ioe) {
            log.error("Exception while closing output stream");
        }
        return os.toByteArray();
    }

    /**
     * Returns a new PDF in which each input page is rendered to a 300 DPI RGB bitmap and redrawn
     * on a fresh A4 page, so the output pages hold images rather than selectable text; any failure
     * is logged and surfaced as ExpenseInvoicingException.
     */
    public static byte[] addFooterToPdf(byte[] inputFile) {

        PDDocument newDoc = new PDDocument();
        try(PDDocument document = PDDocument.load(inputFile)){
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            // The footer XObject is built once and reused on every page instead of being
            // re-encoded per page.
            PDImageXObject footerImage = LosslessFactory.createFromImage(document, footer);
            for (int p = 0; p < document.getNumberOfPages(); ++p) {
                // At 300 DPI a 210 x 260 mm page becomes about 2480 x 3071 pixels, and
                // addCenteredImageToStream scales it back down to fit inside the 20-point margins.
                BufferedImage bim = pdfRenderer.renderImageWithDPI(p, 300, ImageType.RGB);
                PDImageXObject pdImage = LosslessFactory.createFromImage(document, bim);
                PDPage newPage = new PDPage(PDRectangle.A4);
                newDoc.addPage(newPage);

                // The try-with-resources closes the content stream before newDoc is saved, which
                // PDFBox needs in order to write the page content.
                try(PDPageContentStream contentStream = new PDPageContentStream(newDoc, newPage, PDPageContentStream.AppendMode.APPEND, true, true)){
                    // centered image
                    addCenteredImageToStream(contentStream, pdImage, 20, 20, newPage.getMediaBox().getWidth(), newPage.getMediaBox().getHeight());
                    // Drawn after the page image, so the footer overlays it. For a 2000 x 200 px
                    // footer on A4 the scale is min(555.28/2000, 801.89/200) = 0.278, giving about
                    // 555 x 56 points placed at x 20, y 20.
                    addFooterImageToStream(contentStream, footerImage, 20, 20, newPage.getMediaBox().getWidth(), newPage.getMediaBox().getHeight());
                }
            }
            ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
            // toByteArray copies the saved bytes, so closing newDoc afterwards does not affect the
            // returned array.
            newDoc.save(byteArrayOutputStream);
            newDoc.close();
            return byteArrayOutputStream.toByteArray();
        }catch(Exception e)
        {
            log.error("Exception while writing document details to pdf : {}", ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseInvoicingException("Cannot write contents to PDF");
        }

    }

    /**
     * Appends one A4 page to the PDF at inputFile, starting a new document when the file length is
     * 0. The page carries up to two bold centered lines, the given image scaled beneath them and
     * the logo at the bottom-right, and the result is written back to the same path.
     */
    public static void addCenteredLineToPdf(String inputFile, String line1, String line2, BufferedImage image){
        File file =new File(inputFile);
        // The existing file is read fully into memory first, then parsed with an empty password
        // and temp-file-only buffering. File.length() is 0 both for an empty file and for a
        // missing one, so either case starts a fresh document.
        try(PDDocument document = (file.length()==0)?new PDDocument():PDDocument.load(Files.readAllBytes(file.toPath()), "", null, null, MemoryUsageSetting.setupTempFileOnly())) {
            PDPage page = new PDPage(PDRectangle.A4);
            PDRectangle mediaBox = page.getMediaBox();
            document.addPage(page);
            PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
            try(PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)){
                if(StringUtils.isNotEmpty(line1)) {
                    // line 1
                    addCenteredTextToStream(contentStream, line1, PDType1Font.HELVETICA_BOLD, 14, 20, mediaBox.getWidth(), mediaBox.getHeight());
                }

                if(StringUtils.isNotEmpty(line2)) {
                    // line 2
                    addCenteredTextToStream(contentStream, line2, PDType1Font.HELVETICA_BOLD, 12, 50, mediaBox.getWidth(), mediaBox.getHeight());
                }
                // centered image
                addCenteredImageToStream(contentStream, pdImage, 80, 20, mediaBox.getWidth(), mediaBox.getHeight());

                addDortavikLogo(document, contentStream, mediaBox.getWidth(), mediaBox.getHeight());
            }
            // Saving happens after the content stream has been closed by its try block, so the
            // drawn content is included.
            document.save(inputFile);
        }catch(Exception e)
        {
            log.error("Exception while writing document details to pdf : {}", ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseInvoicingException("Cannot write contents to PDF");
        }
    }

    /**
     * Appends one A4 page to the PDF at filepath, or creates a one-page document when the file
     * length is 0, and optionally writes bold 14 pt text on it.
     */
    public static void createBlankPdf(String filepath, String optionalCenteredText){
        File file =new File(filepath);
        try(PDDocument document = (file.length()==0)?new PDDocument():PDDocument.load(Files.readAllBytes(file.toPath()))) {
            PDPage page = new PDPage(PDRectangle.A4);
            PDRectangle mediaBox = page.getMediaBox();
            document.addPage(page);
            if(StringUtils.isNotEmpty(optionalCenteredText)) {
                try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    // marginTop is half the page width, 298 points on A4 (595.28 / 2 rounded), so
                    // the text baseline lands near y 530 in the upper half of the 841.89-point
                    // page.
                    addCenteredTextToStream(contentStream, optionalCenteredText, PDType1Font.HELVETICA_BOLD, 14, Math.round(mediaBox.getWidth() / 2), mediaBox.getWidth(), mediaBox.getHeight());
                }
            }
            document.save(filepath);
        }catch(Exception e)
        {
            log.error("Exception while writing document details to pdf : {}", ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseInvoicingException("Cannot create blank pdf");
        }
    }

    public static void addCenteredTextToStream(PDPageContentStream contentStream, String text, PDFont font, int fontSize, int marginTop, float pageWidth, float pageHeight) throws IOException {
        // center the text
        float titleWidth = font.getStringWidth(text) / 1000 * fontSize;
        // Font metrics are in thousandths of an em, hence the division by 1000 before scaling by
        // fontSize.
        float titleHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
        // Example: a string 5000 units wide at 14 pt is 70 points, so startX = (595.28 - 70) / 2 ≈
        // 262.6 on A4.
        float startX = (pageWidth - titleWidth) / 2;
        // The baseline is placed one full font-bounding-box height below the top margin.
        float startY = pageHeight - marginTop - titleHeight;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(text);
        contentStream.endText();
    }

    /**
     * Scales the image uniformly to the largest size that fits within the side margins and below
     * marginTop, leaving at least minSideMargin at the bottom. The image is centered horizontally
     * with its top edge at marginTop, and it may be scaled up as well as down.
     */
    public static void addCenteredImageToStream(PDPageContentStream contentStream, PDImageXObject pdImage, int marginTop, int minSideMargin, float pageWidth, float pageHeight) throws IOException {
        float maxImageWidth = pageWidth - 2 * minSideMargin;
        float maxImageHeight = pageHeight - marginTop - minSideMargin;
        // Example on A4 with margins 20/20: a 1000 x 2000 px image gives min(555.28/1000,
        // 801.89/2000) = 0.401, drawn at about 401 x 802 points at x ≈ 97.2, y = 20.
        float scale = Math.min(maxImageWidth / pdImage.getWidth(), maxImageHeight / pdImage.getHeight());
        contentStream.drawImage(pdImage, (pageWidth - pdImage.getWidth() * scale) / 2, pageHeight - marginTop - pdImage.getHeight() * scale, pdImage.getWidth() * scale, pdImage.getHeight() * scale);
    }

    /**
     * Uses the same fit rule as the centered helper, but pins the image's bottom edge at
     * marginBottom instead of hanging it from a top margin.
     */
    public static void addFooterImageToStream(PDPageContentStream contentStream, PDImageXObject pdImage, int marginBottom, int minSideMargin, float pageWidth, float pageHeight) throws IOException {
        float maxImageWidth = pageWidth - 2 * minSideMargin;
        float maxImageHeight = pageHeight - marginBottom - minSideMargin;
        float scale = Math.min(maxImageWidth / pdImage.getWidth(), maxImageHeight / pdImage.getHeight());
        contentStream.drawImage(pdImage, (pageWidth - pdImage.getWidth() * scale) / 2, marginBottom, pdImage.getWidth() * scale, pdImage.getHeight() * scale);
    }

    /**
     * Draws the logo in a fixed 50 x 11 point box whose left edge is 60 points in from the right
     * page edge and whose bottom is 4 points up; on A4 that spans x ≈ 535.3 to 585.3. A new
     * XObject is created on each call, which requires the static logo image to be non-null.
     */
    public static void addDortavikLogo(PDDocument document, PDPageContentStream contentStream, float pageWidth, float pageHeight) throws IOException {
        int marginLeft = 60;
        int marginBottom = 4;
        final int width = 50;
        final int height = 11;
        // add Dortavik Logo
        PDImageXObject rivigologoImage = LosslessFactory.createFromImage(document, dortavikLogo);
        contentStream.drawImage(rivigologoImage, pageWidth - marginLeft, marginBottom, width, height);
    }

}
