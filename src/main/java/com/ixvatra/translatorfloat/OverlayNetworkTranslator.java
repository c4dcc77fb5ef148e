package com.ixvatra.translatorfloat;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OverlayNetworkTranslator {

  private static final String GOOGLE_TRANSLATE_URL = "https://translate.googleapis.com/translate_a/single";
  private static final String PUBLIC_TRANSLATE_URL = "https://api.mymemory.translated.net/get";
  private static final int CONNECT_TIMEOUT_MS = 1800;
  private static final int READ_TIMEOUT_MS = 2400;
  private static final int MAX_REQUEST_CHARS = 680;

  private OverlayNetworkTranslator() {}

  public static TranslationResult translateText(String rawText, String targetLanguage) throws Exception {
    String sourceText = normalizeText(rawText);

    if (TextUtils.isEmpty(sourceText)) {
      throw new IllegalArgumentException("当前没有可翻译的文字。");
    }

    String detectedSourceLanguage = detectSourceLanguage(sourceText);
    String publicSourceLanguage = toPublicLanguageCode(detectedSourceLanguage);
    String publicTargetLanguage = toPublicLanguageCode(targetLanguage);
    String googleSourceLanguage = toGoogleLanguageCode(detectedSourceLanguage);
    String googleTargetLanguage = toGoogleLanguageCode(targetLanguage);

    boolean hasSupportedPublicRoute = !TextUtils.isEmpty(publicSourceLanguage) && !TextUtils.isEmpty(publicTargetLanguage);
    boolean hasSupportedGoogleRoute = !TextUtils.isEmpty(googleSourceLanguage) && !TextUtils.isEmpty(googleTargetLanguage);
    boolean hasSupportedGoogleAutoRoute = !TextUtils.isEmpty(googleTargetLanguage);
    if (!hasSupportedPublicRoute && !hasSupportedGoogleRoute && !hasSupportedGoogleAutoRoute) {
      throw new IllegalArgumentException("当前语种暂时不支持后台扫屏翻译。");
    }

    if ((hasSupportedPublicRoute && publicSourceLanguage.equals(publicTargetLanguage))
      || (hasSupportedGoogleRoute && googleSourceLanguage.equals(googleTargetLanguage))) {
      return new TranslationResult(sourceText, detectedSourceLanguage, targetLanguage, "same");
    }

    Exception lastError = null;
    if (hasSupportedPublicRoute) {
      try {
        String translatedText = runPublicTranslate(sourceText, publicSourceLanguage, publicTargetLanguage);
        return new TranslationResult(translatedText, detectedSourceLanguage, targetLanguage, "public");
      } catch (Exception publicError) {
        lastError = publicError;
      }
    }

    if (hasSupportedGoogleRoute) {
      try {
        String googleTranslated = runGoogleTranslate(sourceText, googleSourceLanguage, googleTargetLanguage);
        googleTranslated = ensureTranslationLooksValid(
          googleTranslated,
          sourceText,
          detectedSourceLanguage,
          targetLanguage
        );
        return new TranslationResult(googleTranslated, detectedSourceLanguage, targetLanguage, "google");
      } catch (Exception googleError) {
        lastError = googleError;
      }
    }

    if (hasSupportedGoogleAutoRoute) {
      try {
        String autoTranslated = runGoogleAutoTranslate(sourceText, googleTargetLanguage);
        autoTranslated = ensureTranslationLooksValid(
          autoTranslated,
          sourceText,
          detectedSourceLanguage,
          targetLanguage
        );
        return new TranslationResult(autoTranslated, detectedSourceLanguage, targetLanguage, "google_auto");
      } catch (Exception autoError) {
        lastError = autoError;
      }
    }

    if (lastError != null) {
      throw lastError;
    }

    throw new IllegalStateException("这次没有拿到可用译文，请稍后再试。");
  }

  private static String runPublicTranslate(String sourceText, String sourceLanguage, String targetLanguage) throws Exception {
    String safeText = limitForRequest(sourceText);
    String query =
      "q=" + URLEncoder.encode(safeText, StandardCharsets.UTF_8.name()) +
      "&langpair=" + URLEncoder.encode(sourceLanguage + "|" + targetLanguage, StandardCharsets.UTF_8.name());

    URL endpoint = new URL(System.getProperty("translatorfloat.publicTranslateUrl", PUBLIC_TRANSLATE_URL) + "?" + query);
    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setRequestProperty("Accept", "application/json");

    try {
      int statusCode = connection.getResponseCode();
      InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String responseText = readAll(stream);
      JSONObject payload = new JSONObject(responseText);
      int payloadStatus = payload.optInt("responseStatus", statusCode);
      if (statusCode >= 400 || payloadStatus >= 400) {
        String message = payload.optString("responseDetails", "公共翻译接口暂时不可用。");
        throw new IllegalStateException(message);
      }

      JSONObject responseData = payload.optJSONObject("responseData");
      String translatedText = responseData != null ? responseData.optString("translatedText", "") : "";
      translatedText = decodeHtml(translatedText);
      translatedText = normalizeText(translatedText);

      if (TextUtils.isEmpty(translatedText)) {
        throw new IllegalStateException("这次没有拿到可用译文，请稍后再试。");
      }

      return ensureTranslationLooksValid(translatedText, sourceText, sourceLanguage, targetLanguage);
    } finally {
      connection.disconnect();
    }
  }

  private static String runGoogleTranslate(String sourceText, String sourceLanguage, String targetLanguage) throws Exception {
    String safeText = limitForRequest(sourceText);
    String query =
      "client=gtx" +
      "&sl=" + URLEncoder.encode(sourceLanguage, StandardCharsets.UTF_8.name()) +
      "&tl=" + URLEncoder.encode(targetLanguage, StandardCharsets.UTF_8.name()) +
      "&dt=t" +
      "&q=" + URLEncoder.encode(safeText, StandardCharsets.UTF_8.name());

    URL endpoint = new URL(System.getProperty("translatorfloat.googleTranslateUrl", GOOGLE_TRANSLATE_URL) + "?" + query);
    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setRequestProperty("Accept", "application/json, text/plain, */*");

    try {
      int statusCode = connection.getResponseCode();
      if (statusCode >= 400) {
        throw new IllegalStateException("极速翻译通道暂时不可用。");
      }

      String responseText = readAll(connection.getInputStream());
      JSONArray payload = new JSONArray(responseText);
      String translatedText = extractGoogleTranslatedText(payload);
      if (TextUtils.isEmpty(translatedText)) {
        throw new IllegalStateException("极速翻译通道没有返回可用译文。");
      }

      return translatedText;
    } finally {
      connection.disconnect();
    }
  }

  private static String runGoogleAutoTranslate(String sourceText, String targetLanguage) throws Exception {
    String safeText = limitForRequest(sourceText);
    String query =
      "client=gtx" +
      "&sl=auto" +
      "&tl=" + URLEncoder.encode(targetLanguage, StandardCharsets.UTF_8.name()) +
      "&dt=t" +
      "&q=" + URLEncoder.encode(safeText, StandardCharsets.UTF_8.name());

    URL endpoint = new URL(System.getProperty("translatorfloat.googleTranslateUrl", GOOGLE_TRANSLATE_URL) + "?" + query);
    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setRequestProperty("Accept", "application/json, text/plain, */*");

    try {
      int statusCode = connection.getResponseCode();
      if (statusCode >= 400) {
        throw new IllegalStateException("智能复核通道暂时不可用。");
      }

      String responseText = readAll(connection.getInputStream());
      JSONArray payload = new JSONArray(responseText);
      String translatedText = extractGoogleTranslatedText(payload);
      if (TextUtils.isEmpty(translatedText)) {
        throw new IllegalStateException("智能复核通道没有返回可用译文。");
      }

      return translatedText;
    } finally {
      connection.disconnect();
    }
  }

  private static String readAll(InputStream stream) throws Exception {
    if (stream == null) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
    }
    return builder.toString();
  }

  private static String normalizeText(String value) {
    String safeValue = value == null ? "" : value;
    safeValue = safeValue.replace('\u00A0', ' ').replace("\r", "\n");
    safeValue = safeValue.replaceAll("\\n{3,}", "\n\n");
    return safeValue.trim();
  }

  private static String limitForRequest(String text) {
    if (text.length() <= MAX_REQUEST_CHARS) {
      return text;
    }
    return text.substring(0, MAX_REQUEST_CHARS);
  }

  private static String decodeHtml(String value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString();
    }
    return Html.fromHtml(value).toString();
  }

  private static String detectSourceLanguage(String text) {
    if (text.matches("(?s).*[\\u0E00-\\u0E7F].*")) return "th";
    if (text.matches("(?s).*[\\u0600-\\u06FF].*")) return "ur";
    if (text.matches("(?s).*[\\u4E00-\\u9FFF].*")) return "zh";
    return "";
  }

  private static String toPublicLanguageCode(String code) {
    if (code == null) return "";
    switch (code) {
      case "zh": return "zh-CN";
      case "en": return "en-US";
      case "es": return "es-ES";
      case "fr": return "fr-FR";
      case "de": return "de-DE";
      case "it": return "it-IT";
      case "id": return "id-ID";
      case "vi": return "vi-VN";
      case "th": return "th-TH";
      case "ms": return "ms-MY";
      case "fil": return "tl-PH";
      case "ur": return "ur-PK";
      default: return "";
    }
  }

  private static String toGoogleLanguageCode(String code) {
    if (code == null) return "";
    switch (code) {
      case "zh": return "zh-CN";
      case "en": return "en";
      case "es": return "es";
      case "fr": return "fr";
      case "de": return "de";
      case "it": return "it";
      case "id": return "id";
      case "vi": return "vi";
      case "th": return "th";
      case "ms": return "ms";
      case "fil": return "tl";
      case "ur": return "ur";
      default: return "";
    }
  }

  private static String extractGoogleTranslatedText(JSONArray payload) {
    JSONArray segments = payload.optJSONArray(0);
    if (segments == null) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < segments.length(); index += 1) {
      JSONArray segment = segments.optJSONArray(index);
      if (segment == null) {
        continue;
      }
      builder.append(segment.optString(0, ""));
    }

    return normalizeText(builder.toString());
  }

  private static String ensureTranslationLooksValid(
    String translatedText,
    String sourceText,
    String detectedSourceLanguage,
    String targetLanguage
  ) {
    String translated = normalizeText(translatedText);
    String source = normalizeText(sourceText);
    String normalizedDetectedSourceLanguage = normalizeDetectedLanguageCode(detectedSourceLanguage);
    String normalizedTargetLanguage = normalizeDetectedLanguageCode(targetLanguage);

    if (TextUtils.isEmpty(translated)) {
      throw new IllegalStateException("这次没有拿到可用译文，请稍后再试。");
    }

    if (!TextUtils.isEmpty(normalizedDetectedSourceLanguage)
      && normalizedDetectedSourceLanguage.equals(normalizedTargetLanguage)) {
      return translated;
    }

    if (shouldRejectAsUntranslated(
      translated,
      source,
      normalizedDetectedSourceLanguage,
      normalizedTargetLanguage
    )) {
      throw new IllegalStateException("这一条结果看起来没有真正翻译，已自动切换下一条通道。");
    }

    if (hasDistinctiveTargetScript(normalizedTargetLanguage)
      && !containsExpectedTargetScript(translated, normalizedTargetLanguage)) {
      throw new IllegalStateException("这一条结果不像目标国家语言，已自动切换下一条通道。");
    }

    return translated;
  }

  private static boolean shouldRejectAsUntranslated(
    String translatedText,
    String sourceText,
    String detectedSourceLanguage,
    String targetLanguage
  ) {
    if (TextUtils.isEmpty(translatedText) || TextUtils.isEmpty(sourceText)) {
      return false;
    }

    if (!containsMeaningfulLettersOrCjk(sourceText)) {
      return false;
    }

    String translatedComparable = normalizeLooseCompareText(translatedText);
    String originalComparable = normalizeLooseCompareText(sourceText);
    if (!translatedComparable.equals(originalComparable)) {
      return false;
    }

    boolean containsForeignScript = Pattern.compile("[^\\u0000-\\u007f]").matcher(sourceText).find();
    boolean requiresDistinctiveTargetScript = hasDistinctiveTargetScript(targetLanguage);
    boolean sourceWasDistinctive = hasDistinctiveTargetScript(detectedSourceLanguage);
    if (!containsForeignScript && !requiresDistinctiveTargetScript && !sourceWasDistinctive) {
      return false;
    }

    return normalizeLooseCompareText(sourceText).length() >= 2;
  }

  private static String normalizeLooseCompareText(String value) {
    String safeValue = value == null ? "" : value;
    return safeValue
      .toLowerCase(Locale.ROOT)
      .replaceAll("[\\p{Punct}\\p{Space}\\p{S}]+", "");
  }

  private static boolean containsMeaningfulLettersOrCjk(String value) {
    String safeValue = value == null ? "" : value;
    return Pattern.compile("[\\p{L}\\p{N}\\u4E00-\\u9FFF]").matcher(safeValue).find();
  }

  private static boolean hasDistinctiveTargetScript(String languageCode) {
    return getTargetScriptPattern(languageCode) != null;
  }

  private static boolean containsExpectedTargetScript(String translatedText, String targetLanguage) {
    Pattern expectedScript = getTargetScriptPattern(targetLanguage);
    if (expectedScript == null) {
      return true;
    }

    String safeTranslatedText = translatedText == null ? "" : translatedText;
    return expectedScript.matcher(safeTranslatedText).find();
  }

  private static Pattern getTargetScriptPattern(String languageCode) {
    if (languageCode == null) {
      return null;
    }

    switch (languageCode) {
      case "zh":
        return Pattern.compile("[\\u4E00-\\u9FFF]");
      case "ur":
        return Pattern.compile("[\\u0600-\\u06FF]");
      case "th":
        return Pattern.compile("[\\u0E00-\\u0E7F]");
      default:
        return null;
    }
  }

  private static String normalizeDetectedLanguageCode(String value) {
    String code = (value == null ? "" : value).trim().toLowerCase(Locale.ROOT);
    if (TextUtils.isEmpty(code)) {
      return "";
    }
    if (code.startsWith("zh")) return "zh";
    if (code.startsWith("en")) return "en";
    if (code.startsWith("fr")) return "fr";
    if (code.startsWith("de")) return "de";
    if (code.startsWith("es")) return "es";
    if (code.startsWith("it")) return "it";
    if (code.startsWith("id")) return "id";
    if (code.startsWith("vi")) return "vi";
    if (code.startsWith("th")) return "th";
    if (code.startsWith("ms")) return "ms";
    if (code.startsWith("fil") || code.startsWith("tl")) return "fil";
    if (code.startsWith("ur")) return "ur";

    int hyphenIndex = code.indexOf('-');
    return hyphenIndex > 0 ? code.substring(0, hyphenIndex) : code;
  }

  public static final class TranslationResult {
    public final String translatedText;
    public final String sourceLanguage;
    public final String targetLanguage;
    public final String route;

    public TranslationResult(String translatedText, String sourceLanguage, String targetLanguage, String route) {
      this.translatedText = translatedText;
      this.sourceLanguage = sourceLanguage;
      this.targetLanguage = targetLanguage;
      this.route = route;
    }
  }
}
