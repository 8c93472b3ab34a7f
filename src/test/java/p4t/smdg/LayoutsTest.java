package p4t.smdg;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout that the code names inflates, custom views included.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        SMActivity tmpActivity = StartAppTest.launch();
        LayoutInflater tmpInflater = LayoutInflater.from(tmpActivity);
        List<String> tmpFailed = new ArrayList<>();
        Set<String> tmpNamed = new TreeSet<>();
        Pattern tmpUse = Pattern.compile("R\\.layout\\.(\\w+)");
        try (Stream<Path> tmpFiles = Files.walk(Paths.get("src/main/java"))) {
            for (Path tmpFile : (Iterable<Path>) tmpFiles.filter(p -> p.toString().endsWith(".java")
                    && !p.endsWith("R.java"))::iterator) {
                Matcher tmpMatcher = tmpUse.matcher(new String(Files.readAllBytes(tmpFile), "UTF-8"));
                while (tmpMatcher.find()) tmpNamed.add(tmpMatcher.group(1));
            }
        }
        assertTrue(tmpNamed.size() > 40);
        for (String tmpName : tmpNamed) {
            try {
                tmpInflater.inflate(R.layout.class.getField(tmpName).getInt(null), new FrameLayout(tmpActivity), false);
            } catch (RuntimeException e) {
                tmpFailed.add(tmpName + ": " + e);
            }
        }
        assertTrue(tmpFailed.toString(), tmpFailed.isEmpty());
    }
}
