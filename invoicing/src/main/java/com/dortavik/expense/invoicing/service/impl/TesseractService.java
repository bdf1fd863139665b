/*
 * Runs OCR on uploaded documents and flags each one by how readable its text is and whether it
 * holds known terms. performChecks runs asynchronously. For each unflagged document whose bytes
 * are in the file map, it gets OCR results, looking them up by SHA hash in MongoDB before running
 * Tesseract. It then sets a flag, saves all documents and pushes each one over the web socket.
 * doGetOCRResults stores mean confidence plus gibberish and jargon percentages, and getFlag
 * compares these with thresholds.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.entity.mongo.TessJargon;
import com.dortavik.expense.invoicing.entity.mongo.TessResult;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.enums.DocumentFlag;
import com.dortavik.expense.invoicing.enums.MatchingKey;
import com.dortavik.expense.invoicing.repository.mongo.TessJargonRepository;
import com.dortavik.expense.invoicing.repository.mongo.TessResultRepository;
import com.dortavik.expense.invoicing.service.DocumentHelperService;
import com.dortavik.expense.invoicing.service.MatchingService;
import com.dortavik.expense.invoicing.service.OCRService;
import com.dortavik.expense.invoicing.service.socket.EstimateWebSocketHandler;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bytedeco.leptonica.PIX;
import org.bytedeco.leptonica.global.lept;
import org.bytedeco.tesseract.TessBaseAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TesseractService implements OCRService {

  private static final Logger log = LoggerFactory.getLogger(TesseractService.class);

  @Value("${tess.data.path}")
  private String basePath;

  /**
   * A PDF with more pages than this gets no images, which leaves no OCR result and makes the
   * document SUSPICIOUS.
   */
  @Value("${tess.document.max.pages}")
  private Integer maxPages;

  @Autowired
  private TessResultRepository tessResultRepository;

  @Autowired
  private TessJargonRepository tessJargonRepository;

  @Autowired
  private MatchingService matchingService;

  @Autowired
  private EstimateWebSocketHandler estimateWebSocketService;

  @Autowired
  private DocumentHelperService documentHelperService;

  private List<byte[]> convertToImages(byte[] file, String fileName) {

    List<byte[]> images = new ArrayList<>();

    String extension = FilenameUtils.getExtension(fileName);

    // Only a pdf extension, in any case, is rendered; JPEG, JPG and PNG bytes are passed on
    // unchanged as a single image.
    if ("PDF".equalsIgnoreCase(extension)) {
      try {
        PDDocument document = PDDocument.load(file);

        PDFRenderer pdfRenderer = new PDFRenderer(document);

        if (document.getNumberOfPages() > maxPages) {
          log.info("skipping this OCR of {} ..", fileName);
        } else {
          IntStream.range(0, document.getNumberOfPages()).forEach(page -> {
            try {
              // Each page is rendered at 300 DPI and encoded as PNG. A page that fails is logged
              // and skipped, so the list can hold fewer images than there are pages.
              BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300);
              ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
              ImageIO.write(bim, "PNG", outputStream);
              images.add(outputStream.toByteArray());
            } catch (IOException e) {
              log.error("failed to parse pdf {}, {}", fileName, ExceptionUtils.getFullStackTrace(e));
            }
          });
        }
        document.close();
      } catch (IOException e) {
        log.error("failed to parse pdf {}, {}", fileName, ExceptionUtils.getFullStackTrace(e));
      }
    } else {
      images.add(file);
    }

    return images;
  }

  private TessResult doGetOCRResults(byte[] file, String shaHash, String fileName) {

    TessResult tessResult = new TessResult();

    TessBaseAPI api = new TessBaseAPI();
    // The engine loads English data from tess.data.path and is released with End both on the empty
    // path and after all images.
    api.Init(basePath, "eng");

    List<byte[]> images = convertToImages(file, fileName);

    if (CollectionUtils.isEmpty(images)) {
      api.End();
      return null;
    }

    List<TessResult.TessResultWord> words = new ArrayList<>();

    // The whole jargon collection is read once per OCR run and held as a set for exact,
    // case-sensitive lookups.
    Set<String> jargonWords = tessJargonRepository.findAll()
        .stream()
        .map(TessJargon::getWord)
        .collect(Collectors.toSet());

    tessResult.setTessResultWords(words);
    tessResult.setFileHash(shaHash);

    images.forEach(imageBytes -> {
      PIX image = lept.pixReadMem(imageBytes, imageBytes.length);
      api.SetImage(image);

      // Text is split on single whitespace characters, so runs of spaces or newlines yield empty
      // strings, which the blank filter drops.
      List<String> tokens = Arrays
          .stream(api.GetUTF8Text().getString().split("[\\n\\s]"))
          .filter(StringUtils::isNotBlank)
          .collect(Collectors.toList());

      int[] conf = new int[tokens.size()];
      // Confidences are copied into an array sized to the token count and paired with the tokens
      // by position.
      api.AllWordConfidences().get(conf);

      for (int i = 0; i < tokens.size(); i++) {
        words.add(TessResult.TessResultWord.builder()
            .confidence((double) conf[i])
            .word(tokens.get(i))
            .build()
        );
      }

      // Each Leptonica image is destroyed after its text is read, while the engine itself stays
      // alive across all pages.
      lept.pixDestroy(image);

    });

    api.End();

    double gibberishCount = 0;
    double jargonCount = 0;
    double confidenceSum = 0.0;

    for (TessResult.TessResultWord word : tessResult.getTessResultWords()) {
      confidenceSum += word.getConfidence();
      gibberishCount += isGibberish(word) ? 1 : 0;
      jargonCount += isJargon(jargonWords, word.getWord()) ? 1 : 0;
    }

    // Example: 20 words with a confidence sum of 1500, of which 12 are gibberish and 2 are jargon,
    // give a mean of 75, 60 percent gibberish and 10 percent jargon.
    tessResult.setMeanConfidence(confidenceSum / tessResult.getTessResultWords().size());
    tessResult.setGibberishPercentage(100.0 * gibberishCount / words.size());
    tessResult.setJargonPercentage(100.0 * jargonCount / words.size());

    // Saved by file hash, so a later request for the same bytes reuses this result without running
    // OCR.
    tessResultRepository.save(tessResult);
    return tessResult;
  }

  private TessResult getOCRResults(byte[] file, String shaHash, String fileName) {

    // Files without a PDF, JPEG, JPG or PNG extension, compared case-insensitively, get null,
    // which performChecks turns into SUSPICIOUS.
    if (file != null
        && !StringUtils.isBlank(fileName)
        && !StringUtils.isBlank(FilenameUtils.getExtension(fileName))
        && Sets.newHashSet("PDF", "JPEG", "JPG", "PNG")
        .contains(FilenameUtils.getExtension(fileName).toUpperCase())) {

      if (StringUtils.isBlank(shaHash)) {
        shaHash = CommonUtils.getSHAHash(file);
      }

      TessResult tessResult = tessResultRepository.findByFileHash(shaHash);

      if (tessResult != null) {
        return tessResult;
      }
      return doGetOCRResults(file, shaHash, fileName);
    }
    return null;
  }

  private boolean isGibberish(TessResult.TessResultWord word) {
    long alphaNumericCharacters = word.getWord()
        .chars()
        .mapToObj(i -> (char) i)
        .filter(Character::isLetterOrDigit)
        .count();
    // Fewer than three letters or digits counts as gibberish: "Rs." and "a1" are gibberish, "INR"
    // is not.
    return alphaNumericCharacters < 3;
  }

  private boolean isJargon(Set<String> jargonWords, String word) {
    return jargonWords.contains(word);
  }

  // Low confidence, mostly gibberish and at most 10 readable words.
  private boolean isUnclear(TessResult tessResult) {
    if (tessResult == null) {
      return false;
    }
    // Example: mean confidence 70, 60 percent gibberish and 20 words give 40 * 20 / 100 = 8
    // readable words, so the result is unclear; with 30 words the count is 12, so it is not.
    return tessResult.getMeanConfidence() <= 80 && tessResult.getGibberishPercentage() >= 50
        && (100.0 - tessResult.getGibberishPercentage()) * tessResult
        .getTessResultWords()
        .size() / 100.0 <= 10;
  }

  private boolean isJargonMatching(TessResult tessResult) {
    if (tessResult == null) {
      return false;
    }
    return tessResult.getJargonPercentage() > 0.0;
  }

  private DocumentFlag getFlag(TessResult tessResult, Map<MatchingKey, String> keyValue,
      Long estimateMatchingId) {

    // Order matters: an unclear result is flagged UNCLEAR even if it contains jargon, and key
    // matching runs only when both checks pass.
    if (isUnclear(tessResult)) {
      return DocumentFlag.UNCLEAR;
    }

    if (!isJargonMatching(tessResult)) {
      return DocumentFlag.NO_TEXT_MATCH;
    }

    Set<String> tokens = tessResult.getTessResultWords()
        .stream()
        .map(TessResult.TessResultWord::getWord)
        .collect(Collectors.toSet());

    Set<MatchingKey> matchingKeys = new HashSet<>();
    keyValue.forEach((key, value) -> {
      // A key matches only when its whole value equals one OCR token, so a value that contains
      // whitespace can never match.
      if (tokens.contains(value)) {
        matchingKeys.add(key);
      }
    });

    // Called even when no key matched, with an empty set, and with a null id when the entity is
    // not an estimate matching.
    matchingService.setKeyTessMatched(matchingKeys, estimateMatchingId);

    return DocumentFlag.NONE;
  }

  @Override
  @Async
  public void performChecks(List<DocumentMetaData> documentMetaDataList,
      Map<String, byte[]> fileMap,
      EntityType entityType,
      String entityIdentifier,
      String sessionIdentifier) {

    if (CollectionUtils.isEmpty(documentMetaDataList)) {
      return;
    }

    // The id is parsed only for ESTIMATE_MATCHING with an all-digit identifier: "1234" gives 1234,
    // and "E-12" gives null.
    Long estimateMatchingId = entityType.equals(EntityType.ESTIMATE_MATCHING)
        && NumberUtils.isDigits(entityIdentifier)
        ? Long.valueOf(entityIdentifier) : null;

    Map<MatchingKey, String> keyValue = matchingService.getEstimateMatchingKeyMap(estimateMatchingId);

    documentMetaDataList.forEach(documentMetaData -> {
      // Documents that are already flagged, or whose file hash has no bytes in the map, keep their
      // current flag but are still saved and sent below.
      if (fileMap.containsKey(documentMetaData.getFileHash()) && documentMetaData.getFlag() == null) {

        TessResult tessResult = null;
        try {
          tessResult = getOCRResults(fileMap.get(documentMetaData.getFileHash()),
              documentMetaData.getShaHash(), documentMetaData.getOriginalFileName());
        } catch (Exception e) {
          // Any OCR exception is logged and treated like a missing result, so that document
          // becomes SUSPICIOUS and the other documents are still processed.
          log.error(" Something went wrong for {}, {}", documentMetaData, ExceptionUtils.getFullStackTrace(e));
        }

        if (tessResult == null) {
          log.info("could not process {} tess results not calculated", documentMetaData);
          documentMetaData.setFlag(DocumentFlag.SUSPICIOUS);
          return;
        }

        documentMetaData.setFlag(getFlag(tessResult, keyValue, estimateMatchingId));
      }
    });

    documentHelperService.saveDocument(documentMetaDataList);

    // The session identifier is the socket target when set; otherwise the entity identifier is
    // used.
    documentMetaDataList.forEach(document ->
        estimateWebSocketService.sendMessage(
            StringUtils.isBlank(sessionIdentifier) ? entityIdentifier : sessionIdentifier, document));
  }
}
