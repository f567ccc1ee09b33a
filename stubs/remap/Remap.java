// The remap step of the build: copies a folder's Java sources to target/ with every Fabric intermediary
// token (class_N, method_N, field_N, comp_N) and SRG token (m_N_, f_N_) replaced by its Mojang name from
// stubs/mappings.tsv, so that the first commit's files compile against the Mojang-named stand-ins.
// Run: java stubs/remap/Remap.java stubs/mappings.tsv <folder>/src/main/java <out dir>
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Remap {
	/**
	 * Group 2 makes the second separator match the first: net.minecraft. or net/minecraft/.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"(net([./])minecraft\\2)?\\b(class_\\d+|method_\\d+|field_\\d+|comp_\\d+|[mf]_\\d+_)\\b");

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java Remap.java <mappings.tsv> <source dir> <out dir>");
			System.exit(2);
		}
		Map<String, String> names = new HashMap<>();
		for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
			String[] cols = line.split("\t");
			if (cols.length >= 2 && !line.startsWith("#")) names.put(cols[0].trim(), cols[1].trim());
		}
		Path src = Path.of(args[1]);
		Path out = Path.of(args[2]);
		if (Files.exists(out)) {
			try (Stream<Path> old = Files.walk(out)) {
				for (Path p : old.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
			}
		}
		List<String> unknown = new ArrayList<>();
		int files = 0;
		try (Stream<Path> walk = Files.walk(src)) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) {
				Path target = out.resolve(src.relativize(file).toString());
				Files.createDirectories(target.getParent());
				if (!file.toString().endsWith(".java")) {
					Files.copy(file, target);
					continue;
				}
				String text = Files.readString(file, StandardCharsets.UTF_8);
				TreeSet<String> missing = new TreeSet<>();
				Files.writeString(target, remap(text, names, missing), StandardCharsets.UTF_8);
				for (String token : missing) unknown.add(file + ": " + token);
				files++;
			}
		}
		if (!unknown.isEmpty()) {
			unknown.forEach(u -> System.err.println("[remap] unknown token in " + u));
			System.err.println("[remap] " + unknown.size() + " unknown token(s); add them to " + args[0]);
			System.exit(1);
		}
		System.out.println("[remap] " + files + " files from " + src + " to " + out);
	}

	static String remap(String text, Map<String, String> names, TreeSet<String> missing) {
		Matcher m = TOKEN.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String token = m.group(3);
			String name = names.get(token);
			String replacement;
			if (name == null) {
				missing.add(token);
				replacement = m.group();
			} else if (m.group(1) != null) {
				// a full class name, in the dotted (source) or slashed (descriptor) form
				replacement = "/".equals(m.group(2)) ? name.replace('.', '/') : name.replace('$', '.');
			} else if (token.startsWith("class_")) {
				// A bare class token takes the simple name: a.b.C$D gives D.
				replacement = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
			} else {
				replacement = name;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
