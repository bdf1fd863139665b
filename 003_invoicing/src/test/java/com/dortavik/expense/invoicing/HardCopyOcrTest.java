package com.dortavik.expense.invoicing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.expense.invoicing.entity.mongo.TessResult;
import com.dortavik.expense.invoicing.repository.mongo.TessResultRepository;
import com.dortavik.expense.invoicing.repository.mysql.DocumentMetaDataRepository;
import com.dortavik.expense.invoicing.utils.CommonUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class HardCopyOcrTest extends InvoicingTestBase {

  @Autowired
  private TessResultRepository tessResultRepository;

  @Autowired
  private DocumentMetaDataRepository documentMetaDataRepository;

  @Test
  public void uploadedHardCopyTextIsReadBack() throws Exception {
    String number = String.valueOf(100000 + ThreadLocalRandom.current().nextInt(900000));
    byte[] image = render("INVOICE " + number);
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    form.add("document-list", file("hard-copy.png", image));

    String fileHash = call(HttpMethod.POST, "/documents/upload?entity-type=ESTIMATE_MATCHING"
        + "&session-identifier=" + newCode("S"), form).path("response").path(0).path("fileHash")
        .asText();

    String shaHash = CommonUtils.getSHAHash(image);
    await("the OCR result", () -> tessResultRepository.findByFileHash(shaHash) != null);
    TessResult result = tessResultRepository.findByFileHash(shaHash);
    List<String> words = result.getTessResultWords().stream().map(TessResult.TessResultWord::getWord)
        .collect(Collectors.toList());
    assertTrue(words.toString(), words.contains("INVOICE"));
    assertTrue(words.toString(), words.contains(number));
    await("the document's flag", () -> documentMetaDataRepository.findByFileHash(fileHash)
        .getFlag() != null);
    assertNotNull(result.getMeanConfidence());
  }

  private static byte[] render(String text) throws Exception {
    BufferedImage image = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(Color.WHITE);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setColor(Color.BLACK);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
    graphics.drawString(text, 40, 100);
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "PNG", png);
    return png.toByteArray();
  }
}
