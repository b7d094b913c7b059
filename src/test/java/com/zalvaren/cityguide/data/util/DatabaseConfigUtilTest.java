/*
 * Rebuilds the ORMLite table config from DatabaseConfigUtil's private classes array and requires
 * it to equal the shipped raw/ormlite_config.txt, with comment lines left out of the comparison.
 * It then requires a two-way match: every top-level class under the data package that carries
 * DatabaseTable must have a dataClass line in the shipped file, and no other line may be there.
 * The paths are relative, so the test has to run from the module directory after the classes are
 * compiled to target/classes.
 */
package com.zalvaren.cityguide.data.util;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The table config the app builds its DAOs from is what DatabaseConfigUtil writes, for every
 * persisted class.
 */
public class DatabaseConfigUtilTest {

    @Test
    public void theShippedConfigIsTheWrittenOneForEveryPersistedClass() throws Exception {
        // The field is private and static, so it is made accessible and read with a null instance.
        Field field = DatabaseConfigUtil.class.getDeclaredField("classes");
        field.setAccessible(true);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        OrmLiteConfigUtil.writeConfigFile(written, (Class<?>[]) field.get(null));

        // Resolved against the working directory, like the target/classes path below.
        List<String> shipped = Files.readAllLines(Paths.get("src/main/res/raw/ormlite_config.txt"));
        // The generated text is split on newlines only, so the two lists compare line by line.
        assertEquals(withoutComments(shipped), withoutComments(
                java.util.Arrays.asList(new String(written.toByteArray(), StandardCharsets.UTF_8).split("\n"))));

        TreeSet<String> persisted = new TreeSet<String>();
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/zalvaren/cityguide/data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                // Names containing $ are nested or anonymous classes. These are skipped, so a
                // table declared as a nested class would not be counted as persisted.
                if (name.endsWith(".class") && !name.contains("$")) {
                    // A relative path such as com/zalvaren/cityguide/data/Item.class becomes the
                    // binary name com.zalvaren.cityguide.data.Item.
                    Class<?> type = Class.forName(name.replace(File.separatorChar, '.').replace(".class", ""));
                    if (type.isAnnotationPresent(DatabaseTable.class)) {
                        persisted.add("dataClass=" + type.getName());
                    }
                }
            }
        }
        TreeSet<String> configured = new TreeSet<String>();
        for (String line : shipped) {
            if (line.startsWith("dataClass=")) {
                configured.add(line);
            }
        }
        assertEquals(persisted, configured);
    }

    private static List<String> withoutComments(List<String> lines) {
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            // Lines starting with # are dropped, except the ORMLite markers that start with "# --"
            // and bound each table and field block. Those markers must still match.
            if (!line.startsWith("#") || line.startsWith("# --")) {
                result.add(line);
            }
        }
        return result;
    }
}
