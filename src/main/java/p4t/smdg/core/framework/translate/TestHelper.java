/*
 * Holds sample texts in three languages and a short array of sample messages, plus a helper that
 * logs every string of an array under a given description.
 */
package p4t.smdg.core.framework.translate;

import p4t.smdg.core.droid.utils.Out;

public class TestHelper
{

	public static String RUS_SAMPLE = "О сколько нам открытий чудных готовит просвящения дух!";
	public static String ENG_SAMPLE = "Every body move your body! Haven is on the Earth!";
	public static String DE_SAMPLE = "Sollten Sie den Fernzugriff zwingend benötigen, so können wir diesen auf Wunsch für Ihre Fritzbox frei schalten. Hierbei wird das Risiko einer illegalen Nutzung allerdings auf Sie übergehen.";

	public static String[] RUS_ARRAY_SAMPLE = new String[] {"Как тебе это приложение?",
																													"Давай пошалим, детка =)",
																													"Выпал первый снег",
																				   								"Над океаном идет дождь"};



	/**
	 * Logs one line per element, each tagged with the description. An empty array logs nothing,
	 * and a null array throws NullPointerException from the for-each loop.
	 */
	public static void printTexts(final String[] texts, final String description) {
		for (final String tmpStr : texts) {
			Out._l("sm_mstran :: TranslateManager :: " + description + " = " + tmpStr);
		}
	}
}
