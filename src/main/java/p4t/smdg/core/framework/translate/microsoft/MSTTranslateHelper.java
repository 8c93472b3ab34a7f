/*
 * Builds and parses the XML exchanged with the Microsoft translator. parseXmlForLang takes the
 * first text node of a reply. createXMLForTextArray serializes a TranslateArrayRequest after
 * checking size limits. parseXmlForTranslatedTextArray collects the contents of every
 * TranslatedText element. Both parsers log exceptions instead of throwing them, and each returns
 * null when it finds no usable content.
 */
package p4t.smdg.core.framework.translate.microsoft;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import p4t.smdg.core.droid.utils.Out;

public class MSTTranslateHelper
{

	/**
	 * Upper bound on the number of texts per array request.
	 */
	public static final int MAX_TEXT_ARRAY_SIZE = 10;
	/**
	 * Together with MAX_TEXT_ARRAY_SIZE this caps the combined length of an array request at 10 ×
	 * 1000 = 10000 characters.
	 */
	public static final int MAX_TEXT_LENGTH = 1000;

	/**
	 * For a reply such as <string>en</string> this returns "en". It returns null when the reply
	 * has no text event, or when parsing throws, which includes a null xml.
	 */
	public static String parseXmlForLang(final String xml) {
		try {
			final XmlPullParserFactory tmpFactory = XmlPullParserFactory.newInstance();
			tmpFactory.setNamespaceAware(true);
			final XmlPullParser tmpXmlPullParser = tmpFactory.newPullParser();

			tmpXmlPullParser.setInput(new StringReader(xml));

			int tmpEventType = tmpXmlPullParser.getEventType();
			// returns the first text node found
			while (tmpEventType != XmlPullParser.END_DOCUMENT)
			{
				if (	tmpEventType == XmlPullParser.TEXT) {
					return tmpXmlPullParser.getText();
				}
				tmpEventType = tmpXmlPullParser.next();


			}
		}
		catch (final Exception e) {
			Out.err(e);
		}
		return null;
	}


	/**
	 * Returns null for a null array or when serialization throws IOException. Limit violations,
	 * and a null element (through length()), throw to the caller. Lengths are summed before
	 * trimming, while the trimmed texts are what get written.
	 */
	public static String createXMLForTextArray(final String[] textArr, final String from, final String to) throws Exception {
		String tmpResult = null;
		if (textArr != null) {
			// Arrays of more than 10 texts throw, so at most 10 pass.
			if (textArr.length > MAX_TEXT_ARRAY_SIZE) {
				throw new Exception("Text array is out of limit (20).");
			}
			int tmpTotalTextLen = 0;
			for (final String text : textArr) {
				tmpTotalTextLen += text.length();
			}

			// For example, ten texts of 1000 characters total 10000 and pass, while one more
			// character throws.
			if (tmpTotalTextLen > MAX_TEXT_ARRAY_SIZE * MAX_TEXT_LENGTH) {
				throw new Exception("Total texts length is out of limit (20000).");
			}


			final String tmpDefaultNameSpace = "http://schemas.datacontract.org/2004/07/Microsoft.MT.Web.Service.V2";
			final XmlSerializer tmpXmlSerializer = Xml.newSerializer();
			final StringWriter tmpWriter = new StringWriter();
			try {
				tmpXmlSerializer.setOutput(tmpWriter);
				// start TranslateArrayRequest
				tmpXmlSerializer.startTag("", "TranslateArrayRequest");
				// start AppId
				tmpXmlSerializer.startTag("", "AppId");
				// end AppId
				tmpXmlSerializer.endTag("", "AppId");
				// start From
				tmpXmlSerializer.startTag("", "From");
				tmpXmlSerializer.text(from);
				// end From
				tmpXmlSerializer.endTag("", "From");
				// start Options
				tmpXmlSerializer.startTag("", "Options");
				// start Category
				tmpXmlSerializer.startTag("", "Category");
				// xmlns is written as a plain attribute with no namespace, which places Category
				// and its siblings in the default namespace declared here.
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				tmpXmlSerializer.text("general");
				// end Category
				tmpXmlSerializer.endTag("", "Category");
				// start ContentType
				tmpXmlSerializer.startTag("", "ContentType");
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				tmpXmlSerializer.text("text/plain");
				// end ContentType
				tmpXmlSerializer.endTag("", "ContentType");
				// start ReservedFlags
				tmpXmlSerializer.startTag("", "ReservedFlags");
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				// end ReservedFlags
				tmpXmlSerializer.endTag("", "ReservedFlags");
				// start State
				tmpXmlSerializer.startTag("", "State");
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				// end State
				tmpXmlSerializer.endTag("", "State");
				// start Uri
				tmpXmlSerializer.startTag("", "Uri");
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				tmpXmlSerializer.text("all");
				// end Uri
				tmpXmlSerializer.endTag("", "Uri");
				// start User
				tmpXmlSerializer.startTag("", "User");
				tmpXmlSerializer.attribute(null, "xmlns", tmpDefaultNameSpace);
				tmpXmlSerializer.text("all");
				// end User
				tmpXmlSerializer.endTag("", "User");
				// end Options
				tmpXmlSerializer.endTag("", "Options");
				// start AppId
				tmpXmlSerializer.startTag("", "AppId");
				// end AppId
				tmpXmlSerializer.endTag("", "AppId");
				// start Texts
				tmpXmlSerializer.startTag("", "Texts");
				// Texts are written in array order, so the reply's TranslatedText entries can be
				// matched back by position.
				for (final String text : textArr) {
					// start string
					tmpXmlSerializer.startTag("", "string");
					tmpXmlSerializer.attribute(null, "xmlns", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");
					tmpXmlSerializer.text(text.trim());
					// end string
					tmpXmlSerializer.endTag("", "string");
				}
				// end Texts
				tmpXmlSerializer.endTag("", "Texts");
				// start To
				tmpXmlSerializer.startTag("", "To");
				tmpXmlSerializer.text(to);
				// end To
				tmpXmlSerializer.endTag("", "To");

				// end TranslateArrayRequest
				tmpXmlSerializer.endTag("", "TranslateArrayRequest");





				tmpXmlSerializer.endDocument();
				// The string is taken before the finally block empties the writer's buffer, so the
				// clearing does not affect the returned value.
				tmpResult = tmpWriter.toString();
			}
			catch (final IOException e) {
				Out.err(e);
			}
			finally {
				try {
					tmpXmlSerializer.flush();
					tmpWriter.getBuffer().setLength(0);
				}
				catch (final Exception e2) {
					Out.err(e2);
				}
			}
		}

		return tmpResult;
	}


	/**
	 * Returns null when any START_TAG named "error" (any case) appears, even after entries have
	 * been collected, and also when no entries were found. If parsing throws midway, the entries
	 * collected so far are still returned.
	 */
	public static String[] parseXmlForTranslatedTextArray(final String xml) {
		String[] tmpResult = null;

		List<String> tmpList = new ArrayList<String>();
		try {
			XmlPullParserFactory tmpFactory = XmlPullParserFactory.newInstance();
			tmpFactory.setNamespaceAware(true);
			XmlPullParser tmpXmlPullParser = tmpFactory.newPullParser();

			tmpXmlPullParser.setInput(new StringReader(xml));

			int tmpEventType = tmpXmlPullParser.getEventType();
			while (tmpEventType != XmlPullParser.END_DOCUMENT)
			{
				switch (tmpEventType) {
					case XmlPullParser.START_TAG:
						if (tmpXmlPullParser.getName().equalsIgnoreCase("error")) {
							// error answer gives no result
							return tmpResult;
						}
 						else if (tmpXmlPullParser.getName().equalsIgnoreCase("TranslatedText")) {
							// A TranslatedText with no text node adds an empty string, so every
							// entry keeps its position.
							if (tmpXmlPullParser.next() == XmlPullParser.TEXT) {
								tmpList.add(tmpXmlPullParser.getText());
							}
							else {
								tmpList.add("");
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// do nothing
						break;
					default:
						//do nothing

						break;
				}
				tmpEventType = tmpXmlPullParser.next();

			}
		}
		catch (final Exception e) {
			Out.err(e);
		}
		// For example, a reply with two TranslatedText elements, the second empty, gives ["text",
		// ""].
		tmpResult = tmpList.toArray(new String[tmpList.size()]);
		tmpList.clear();

		// An empty list becomes null, so callers see the same result for an error reply and for a
		// reply without translations.
		if (tmpResult.length > 0) {
			return tmpResult;
		}
		return null;
	}


}
