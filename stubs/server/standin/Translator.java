// Stand-in for the translator the MST* tasks call (not reachable here): the token service
// (POST https://datamarket.accesscontrol.windows.net/v2/OAuth2-13) and Detect, Translate and
// TranslateArray under http://api.microsofttranslator.com/V2/Http.svc/, which want the token as a
// Bearer. It detects "ru" for text with Cyrillic letters and "en" otherwise, and "translates" by
// marking the text with the two languages: "[ru>en] text".
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Translator {
    private static final String STRING_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
    private static final Set<String> sTokens = new HashSet<String>();

    private Translator() {
    }

    static synchronized void token(HttpExchange pExchange) throws IOException {
        String tmpToken = UUID.randomUUID().toString();
        sTokens.add(tmpToken);
        StandIns.reply(pExchange, 200, "{\"access_token\":\"" + tmpToken + "\",\"token_type\":\"Bearer\",\"expires_in\":\"600\"}");
    }

    static String detect(String pText) {
        return pText.matches("(?s).*[\\u0400-\\u04FF].*") ? "ru" : "en";
    }

    static String translate(String pText, String pFrom, String pTo) {
        return pFrom.equals(pTo) ? pText : "[" + pFrom + ">" + pTo + "] " + pText;
    }

    private static String escape(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void service(HttpExchange pExchange, String pMethod) throws IOException {
        String tmpAuth = pExchange.getRequestHeaders().getFirst("Authorization");
        synchronized (Translator.class) {
            if (tmpAuth == null || !sTokens.contains(tmpAuth.replace("Bearer ", "").trim())) {
                StandIns.reply(pExchange, 401, "no valid token");
                return;
            }
        }
        Map<String, String> tmpQuery = StandIns.query(pExchange);
        String tmpAnswer;
        if (pMethod.equals("Detect")) {
            tmpAnswer = "<string xmlns=\"" + STRING_NS + "\">" + detect(tmpQuery.get("text")) + "</string>";
        } else if (pMethod.equals("Translate")) {
            tmpAnswer = "<string xmlns=\"" + STRING_NS + "\">"
                    + escape(translate(tmpQuery.get("text"), tmpQuery.get("from"), tmpQuery.get("to"))) + "</string>";
        } else if (pMethod.equals("TranslateArray")) {
            try {
                DocumentBuilderFactory tmpFactory = DocumentBuilderFactory.newInstance();
                Document tmpRequest = tmpFactory.newDocumentBuilder().parse(new InputSource(new StringReader(
                        new String(StandIns.readAll(pExchange.getRequestBody()), StandardCharsets.UTF_8))));
                String tmpFrom = tmpRequest.getElementsByTagName("From").item(0).getTextContent();
                String tmpTo = tmpRequest.getElementsByTagName("To").item(0).getTextContent();
                NodeList tmpTexts = tmpRequest.getElementsByTagName("string");
                StringBuilder tmpOut = new StringBuilder("<ArrayOfTranslateArrayResponse>");
                for (int i = 0; i < tmpTexts.getLength(); i++) {
                    tmpOut.append("<TranslateArrayResponse><From>").append(tmpFrom).append("</From><TranslatedText>")
                            .append(escape(translate(tmpTexts.item(i).getTextContent(), tmpFrom, tmpTo)))
                            .append("</TranslatedText></TranslateArrayResponse>");
                }
                tmpAnswer = tmpOut.append("</ArrayOfTranslateArrayResponse>").toString();
            } catch (Exception e) {
                StandIns.reply(pExchange, 400, "bad request: " + e.getMessage());
                return;
            }
        } else {
            StandIns.reply(pExchange, 404, "not found");
            return;
        }
        StandIns.reply(pExchange, 200, "application/xml; charset=utf-8", tmpAnswer.getBytes(StandardCharsets.UTF_8));
    }
}
