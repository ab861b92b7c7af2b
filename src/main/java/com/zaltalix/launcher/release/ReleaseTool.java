/*
 * Turns a prepared client build into a signed, content-addressed release on a static host folder,
 * and checks such a folder afterwards. The tool has three commands. keygen writes a key pair.
 * publish copies every jar, the zipped runtime, the cache bundle and the launcher jar into blobs
 * named by their SHA-256, builds a manifest, signs it and writes the channel files. verify
 * re-reads what publish wrote. publish always ends by calling verify on the same channel, so any
 * output it reports as done has passed that check. Arguments pass through the Args record, and
 * failures come back as exit codes from execute.
 */
package com.zaltalix.launcher.release;

import com.zaltalix.launcher.core.ClientProperties;
import com.zaltalix.launcher.core.Fs;
import com.zaltalix.launcher.core.Hashes;
import com.zaltalix.launcher.core.Json;
import com.zaltalix.launcher.core.Manifest;
import com.zaltalix.launcher.core.Signatures;
import com.zaltalix.launcher.core.UrlPolicy;
import com.zaltalix.launcher.core.Versions;
import com.zaltalix.launcher.core.Zips;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Builds, signs and verifies launcher release manifests; procedure in LAUNCHER.md. */
public final class ReleaseTool
{
	/**
	 * isCommand lets a caller decide whether the first argument belongs to this tool before
	 * handing the whole argument list to run.
	 */
	private static final Set<String> COMMANDS = Set.of("keygen", "publish", "verify");
	/**
	 * Matches one sha256sum-style line: 64 hex digits, exactly two spaces, then a bare file name
	 * ending in .jar with no slash or backslash, so no entry can name a path outside the release
	 * directory.
	 */
	private static final Pattern SUMS_LINE = Pattern.compile("([0-9a-fA-F]{64})  ([^\\\\/]+\\.jar)");
	/**
	 * These two values go into every manifest unchanged; the client section gets them regardless
	 * of what the release properties say.
	 */
	private static final String MAIN_CLASS = "net.runelite.client.RuneLite";
	private static final List<String> JVM_ARGS = List.of("-Xmx2g", "--add-opens=java.base/java.lang=ALL-UNNAMED",
		"--add-opens=java.base/java.lang.reflect=ALL-UNNAMED", "-Dsun.java2d.d3d=false");
	// The public download names.
	static final String LAUNCHER_ZIP = "ZALTALIX-Launcher.zip";
	static final String LAUNCHER_JAR = "ZALTALIX.jar";
	static final String LAUNCHER_SETUP = "ZALTALIX-Setup.exe";
	// All downloads the tool publishes, with their .sha256 sidecars.
	static final List<String> PLAYER_DOWNLOADS = List.of(LAUNCHER_SETUP, LAUNCHER_ZIP, LAUNCHER_JAR);

	/**
	 * Progress and results go here; errors are printed to System.err by execute instead.
	 */
	private final PrintStream out;

	ReleaseTool(PrintStream out)
	{
		this.out = out;
	}

	public static boolean isCommand(String arg)
	{
		return COMMANDS.contains(arg);
	}

	public static int run(String... args)
	{
		return new ReleaseTool(System.out).execute(args);
	}

	/**
	 * Returns 0 on success, 2 for a UsageException and 1 for any other caught failure. A
	 * NumberFormatException, such as from a non-numeric --sequence, is an IllegalArgumentException
	 * and so also gives 1.
	 */
	int execute(String[] args)
	{
		try
		{
			Args a = Args.parse(args);
			switch (a.command)
			{
				case "keygen" -> keygen(a);
				case "publish" -> publish(a);
				case "verify" -> verify(Paths.get(a.required("host")),
					readPublicKey(Paths.get(a.required("public-key"))), a.get("channel", "live"));
				default -> throw new UsageException("Unknown command " + a.command);
			}
			return 0;
		}
		catch (IOException | IllegalArgumentException | IllegalStateException e)
		{
			System.err.println("error: " + e.getMessage());
			return e instanceof UsageException ? 2 : 1;
		}
	}

	/**
	 * Refuses to overwrite an existing private key unless --force is given. The public key is
	 * printed as well as written so it can be copied into the launcher build.
	 */
	private void keygen(Args a) throws IOException
	{
		Path privateFile = Paths.get(a.required("out")).toAbsolutePath();
		Path publicFile = Paths.get(a.get("public-out",
			"zaltalix-launcher/release-public.key")).toAbsolutePath();
		// Losing or replacing the key strands every installed launcher.
		if (Files.exists(privateFile) && !a.flag("force"))
		{
			throw new UsageException(privateFile + " already exists. Losing or replacing the release key " +
				"means every installed launcher must be re-downloaded; pass --force only if that is intended.");
		}

		KeyPair pair = Signatures.generate();
		Files.createDirectories(privateFile.getParent());
		Fs.writeAtomic(privateFile, Signatures.encodePrivatePem(pair.getPrivate()));
		// Permissions are narrowed after the atomic write, so the file exists briefly with default
		// permissions.
		KeyFiles.restrictToOwner(privateFile);

		String publicKey = Signatures.encodePublic(pair.getPublic());
		Fs.writeAtomic(publicFile, publicKey + "\n");

		out.println("Private key (keep secret, back it up offline): " + privateFile);
		out.println("Public key written to " + publicFile + " (commit it, then rebuild the launcher):");
		out.println(publicKey);
	}

	/**
	 * Every check and every blob copy runs before any channel file is written, so a failure
	 * part-way leaves the previous manifest.json and its signature in place.
	 */
	private void publish(Args a) throws IOException
	{
		Path client = Paths.get(a.required("client")).toAbsolutePath().normalize();
		Path host = Paths.get(a.required("out")).toAbsolutePath().normalize();
		var privateKey = Signatures.readPrivate(Paths.get(a.required("key")));
		var publicKey = readPublicKey(Paths.get(a.required("public-key")));
		if (!Signatures.matches(privateKey, publicKey))
		{
			throw new IllegalStateException("--key and --public-key are not a key pair");
		}

		String site = stripSlash(a.required("site"));
		if (!UrlPolicy.isAllowed(site))
		{
			throw new UsageException("--site must be an https URL");
		}
		String channel = a.get("channel", "live");
		// The channel is one lowercase letter followed by up to 31 lowercase letters, digits or
		// hyphens, for example "live" or "beta-2". It also becomes a directory name under the
		// host.
		if (!channel.matches("[a-z][a-z0-9-]{0,31}"))
		{
			throw new UsageException("--channel must be lowercase letters/digits");
		}
		// Host layout: one folder per channel holding the manifest, its signature and the cache
		// pointer, plus a shared blobs folder used by all channels.
		Path live = host.resolve(channel);
		Path blobs = host.resolve("blobs");
		Files.createDirectories(live);
		Files.createDirectories(blobs);

		// Sequences must never go backwards, neither in the data nor in the clock.
		Manifest previous;
		try
		{
			previous = previousManifest(live, publicKey);
		}
		catch (IllegalStateException e)
		{
			// An unverifiable manifest is only replaced with an explicit --sequence.
			if (!a.has("sequence"))
			{
				throw e;
			}
			previous = null;
		}
		// The sequence is at least the clock in epoch seconds and at least one above the previous
		// one. If the previous sequence is 1,700,000,000 and the clock reads 1,699,999,990, the
		// result is 1,700,000,001.
		long sequence = Math.max(previous == null ? 1 : previous.sequence() + 1, Instant.now().getEpochSecond());
		if (a.has("sequence"))
		{
			// An explicit value replaces the computed one entirely, but it must still exceed a
			// verified previous sequence.
			sequence = Long.parseLong(a.get("sequence", ""));
			if (previous != null && sequence <= previous.sequence())
			{
				throw new UsageException("--sequence must be above " + previous.sequence());
			}
		}

		// The client build describes itself through these keys: libraries names the release
		// directory, format must be "1", and client.version must parse as an int.
		Properties release = loadProperties(client.resolve("client-release.properties"));
		String releaseName = release.getProperty("libraries", "").trim();
		if (!Manifest.RELEASE_NAME.matcher(releaseName).matches() ||
			!"1".equals(release.getProperty("format", "").trim()))
		{
			throw new IllegalStateException("client-release.properties does not select a valid release. Run build-client.ps1.");
		}
		int clientVersion = Integer.parseInt(release.getProperty("client.version", "").trim());
		Path releaseDir = Fs.within(client, releaseName);
		List<Manifest.ClientFile> clientFiles = new ArrayList<>();
		// readSums returns a TreeMap, so the client files enter the manifest sorted by jar name.
		// Each jar's hash is checked against its SHA256SUMS.txt line while it is stored.
		for (var e : readSums(releaseDir).entrySet())
		{
			Path jar = releaseDir.resolve(e.getKey());
			Manifest.Blob blob = storeBlob(jar, e.getValue(), blobs);
			clientFiles.add(new Manifest.ClientFile(e.getKey(), blob));
		}
		out.println("Client " + releaseName + ": " + clientFiles.size() + " jars");

		Path runtimeDir = client.resolve("runtime");
		String javaVersion = Versions.javaVersionFromReleaseFile(
			Files.readString(runtimeDir.resolve("release"), StandardCharsets.UTF_8));
		if (!Files.isRegularFile(runtimeDir.resolve("bin").resolve("javaw.exe")))
		{
			throw new IllegalStateException("dist/client/runtime is not a Windows Java runtime (bin\\javaw.exe missing)");
		}
		// Store runtime as a single verified blob.
		Path runtimeZip = blobs.resolve(".runtime-" + UUID.randomUUID() + ".zip");
		Manifest.Blob runtimeBlob;
		try
		{
			Zips.zipDeterministic(runtimeDir, runtimeZip);
			// No expected hash is passed: the zip is produced here, so its own hash becomes the
			// blob name.
			runtimeBlob = storeBlob(runtimeZip, null, blobs);
		}
		finally
		{
			Files.deleteIfExists(runtimeZip);
		}
		// For example, Java "17.0.9+9" with a blob hash starting "ab12cd34" gives
		// "jre-17.0.9-9-ab12cd34". The version is lowercased and any character outside a-z, 0-9,
		// dot, underscore and hyphen becomes a hyphen.
		String runtimeId = ("jre-" + javaVersion + "-" + runtimeBlob.sha256().substring(0, 8))
			.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
		int javaMajor = Versions.javaMajor(javaVersion);
		out.println("Runtime " + runtimeId + " (Java " + javaMajor + ")");

		String bundle = release.getProperty("cache.bundle", "").trim();
		String cacheVersion = release.getProperty("cache.version", "").trim();
		if (bundle.isEmpty() || cacheVersion.isEmpty())
		{
			throw new IllegalStateException("The client release has no bundled cache (cache.bundle/cache.version).");
		}
		// The bundle must match cache.sha256 from the release properties. If that key is absent,
		// the empty string is compared, which never equals a real hash, so the store fails.
		Manifest.Blob cacheBlob = storeBlob(Fs.within(client, bundle),
			release.getProperty("cache.sha256", "").trim(), blobs);
		out.println("Cache " + cacheVersion);

		Manifest.Launcher launcher = launcherSection(a, previous, publicKey, blobs, site);
		out.println("Launcher " + launcher.version() + " (minimum " + launcher.minimum() + ")");

		Map<String, String> properties = properties(a, site);

		Manifest manifest = new Manifest(1, channel, sequence,
			Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), launcher,
			new Manifest.Runtime(runtimeId, javaMajor, runtimeBlob),
			new Manifest.Client(releaseName, clientVersion, MAIN_CLASS, JVM_ARGS, clientFiles),
			new Manifest.Cache(cacheVersion, cacheBlob), properties);
		byte[] json = Json.write(manifest.toJson()).getBytes(StandardCharsets.UTF_8);
		// Parsing the serialized bytes runs the same checks a reader of the manifest applies,
		// before anything is signed or written.
		Manifest.parse(json); // round-trip test: the launcher accepts what is published

		// Write-order matters: downloads, cache pointer, signature, manifest last.
		// Only a manifest whose signature verifies ever points anywhere.
		if (a.has("launcher-zip"))
		{
			playerDownload(Paths.get(a.get("launcher-zip", "")), host, LAUNCHER_ZIP);
		}
		if (a.has("launcher-jar"))
		{
			playerDownload(Paths.get(a.get("launcher-jar", "")), host, LAUNCHER_JAR);
		}
		if (a.has("launcher-setup"))
		{
			playerDownload(Paths.get(a.get("launcher-setup", "")), host, LAUNCHER_SETUP);
		}
		Fs.writeAtomic(live.resolve("cache-version.txt"), cacheVersion + "\n" + cacheBlob.sha256() + "\n");
		Fs.writeAtomic(live.resolve("manifest.json.sig"), Signatures.sign(privateKey, json) + "\n");
		Fs.writeAtomic(live.resolve("manifest.json"), json);
		out.println("Signed " + channel + "/manifest.json, sequence " + sequence);

		// Re-reads everything from disk with the public key, not the private one, so the published
		// files are checked as a player would see them.
		verify(host, publicKey, channel);
	}

	// ---- download -----------------------------------------------------

	/** Copies a download next to its .sha256 line ("<hex>  <name>"). */
	private void playerDownload(Path source, Path host, String name) throws IOException
	{
		// The copy replaces any earlier download of the same name, and the sidecar is hashed from
		// the copied target rather than the source.
		if (!Files.isRegularFile(source))
		{
			throw new UsageException("Missing " + source);
		}
		Path target = host.resolve(name);
		copyAtomic(source, target);
		// Sidecar format is "<hex>  <name>" with two spaces, which is exactly what verify rebuilds
		// and compares.
		Fs.writeAtomic(host.resolve(name + ".sha256"), Hashes.sha256(target) + "  " + name + "\n");
		out.println("Download " + name + " (" + Files.size(target) / 1024 + " KB)");
	}

	// ---- manifest -----------------------------------------------------

	/**
	 * The current manifest, but only if its signature checks out; sequence
	 * numbers may not jump back just because a manifest is corrupt. A live
	 * channel without a valid manifest needs --sequence.
	 */
	private Manifest previousManifest(Path live, PublicKey key) throws IOException
	{
		// No manifest at all means a first release on this channel, and the caller then starts the
		// sequence from the clock.
		Path file = live.resolve("manifest.json");
		if (!Files.isRegularFile(file))
		{
			return null;
		}
		byte[] json = Files.readAllBytes(file);
		Path sig = live.resolve("manifest.json.sig");
		// A missing signature file is treated the same as a signature that does not verify.
		if (!Files.isRegularFile(sig) ||
			!Signatures.verify(key, json, Files.readString(sig, StandardCharsets.US_ASCII)))
		{
			throw new IllegalStateException(file + " is not signed by this key. Pass --sequence to publish anyway.");
		}
		return Manifest.parse(json);
	}

	private Manifest.Launcher launcherSection(Args a, Manifest previous, PublicKey publicKey,
											  Path blobs, String site) throws IOException
	{
		String download = site + "/download";
		// Without --launcher-jar the previous launcher blob and version are reused; the download
		// link is still rebuilt from the current site.
		if (!a.has("launcher-jar"))
		{
			// Without a new jar, the previous launcher stays; only the minimum may change, and as
			// with a new jar it must be dotted and not above the launcher's version.
			if (previous == null)
			{
				throw new UsageException("The first release needs --launcher-jar");
			}
			Manifest.Launcher old = previous.launcher();
			String minimum = checkedMinimum(a.get("launcher-minimum", old.minimum()), old.version());
			return new Manifest.Launcher(old.version(), minimum, old.jar(), download);
		}

		Path jar = Paths.get(a.get("launcher-jar", ""));
		String version;
		// The jar must carry both the launcher properties and the public key it will trust. That
		// key has to equal the key this release is signed with, or installed launchers would
		// reject the manifest.
		try (ZipFile zip = new ZipFile(jar.toFile()))
		{
			Properties p = new Properties();
			ZipEntry config = zip.getEntry("zaltalix/launcher.properties"),
				key = zip.getEntry("zaltalix/release-public.key");
			if (config == null)
			{
				throw new IllegalStateException(jar + " is not a ZALTALIX launcher jar");
			}
			try (InputStream in = zip.getInputStream(config))
			{
				p.load(in);
			}
			version = p.getProperty("version", "");
			if (key == null)
			{
				throw new IllegalStateException(jar + " was built without release-public.key. Rebuild with build-launcher.ps1.");
			}
			try (InputStream in = zip.getInputStream(key))
			{
				// The baked key is compared after stripping whitespace, so a trailing newline in
				// the jar's key file does not matter.
				String baked = new String(in.readAllBytes(), StandardCharsets.US_ASCII).strip();
				if (!baked.equals(Signatures.encodePublic(publicKey)))
				{
					throw new IllegalStateException(jar + " trusts a different release key; players could not verify this release. Rebuild the launcher.");
				}
			}
		}
		if (!Versions.isDotted(version))
		{
			throw new IllegalStateException("Launcher jar has no valid version");
		}
		// The minimum defaults to the previous release's minimum, or to the new version on a first
		// release. With version 2.3.0, a minimum of 2.4.0 is rejected because it compares above
		// the version.
		String minimum = checkedMinimum(a.get("launcher-minimum",
			previous == null ? version : previous.launcher().minimum()), version);
		return new Manifest.Launcher(version, minimum, storeBlob(jar, null, blobs), download);
	}

	/** The minimum launcher version must be dotted and not above the launcher published with it. */
	private static String checkedMinimum(String minimum, String version)
	{
		if (!Versions.isDotted(minimum) || Versions.compare(minimum, version) > 0)
		{
			throw new UsageException("--launcher-minimum must be <= " + version);
		}
		return minimum;
	}

	private Map<String, String> properties(Args a, String site) throws IOException
	{
		// A TreeMap keeps the properties sorted by key, so the same inputs always serialize the
		// same way.
		Map<String, String> p = new TreeMap<>();
		p.put("client.profile", "production");
		p.put("server.host", a.required("game-host"));
		p.put("server.port", a.get("game-port", "9421"));
		// All account links derive from the one site origin.
		p.put("website", site);
		p.put("hiscores", site + "/hiscores");
		p.put("store", site + "/store");
		p.put("vote", site + "/vote");
		p.put("download", site + "/download");
		p.put("discord", site + "/discord");
		if (a.has("properties"))
		{
			Properties extra = loadProperties(Paths.get(a.get("properties", "")));
			for (String key : extra.stringPropertyNames())
			{
				// Extra keys must be in the client allow-list and may not start with "cache.", so
				// the cache settings can come only from the client release.
				if (!ClientProperties.ALLOWED.contains(key) || key.startsWith("cache."))
				{
					throw new UsageException("--properties: key \"" + key + "\" is not a client setting the launcher writes");
				}
				p.put(key, extra.getProperty(key).strip());
			}
		}
		// Any property left empty is dropped, so an override with an empty value removes that key
		// instead of publishing a blank setting.
		p.values().removeIf(String::isEmpty);
		ClientProperties.requireValidServer(p);
		return p;
	}

	// ---- blobs --------------------------------------------------------

	/**
	 * The jar names of a release, with their hashes. SHA256SUMS.txt must
	 * list exactly the jars in the release directory.
	 */
	private static Map<String, String> readSums(Path releaseDir) throws IOException
	{
		// Hashes are stored lowercased, so mixed-case sums files give the same blob names.
		Map<String, String> sums = new TreeMap<>();
		for (String line : Files.readAllLines(releaseDir.resolve("SHA256SUMS.txt"), StandardCharsets.US_ASCII))
		{
			if (line.isBlank())
			{
				continue;
			}
			Matcher m = SUMS_LINE.matcher(line.strip());
			if (!m.matches())
			{
				throw new IllegalStateException("Invalid SHA256SUMS.txt line: " + line);
			}
			if (!Manifest.JAR_NAME.matcher(m.group(2)).matches())
			{
				throw new IllegalStateException("Unsupported jar name " + m.group(2));
			}
			// put returns the earlier value when a name appears twice, which is how duplicates are
			// caught.
			if (sums.put(m.group(2), m.group(1).toLowerCase(Locale.ROOT)) != null)
			{
				throw new IllegalStateException("Duplicate " + m.group(2));
			}
		}
		try (Stream<Path> list = Files.list(releaseDir))
		{
			// Both directions are checked: a jar in the directory but not in the sums file fails,
			// and so does a listed jar that is not on disk. Non-jar files are ignored.
			Set<String> jars = list.map(p -> p.getFileName().toString())
				.filter(name -> name.endsWith(".jar"))
				.collect(Collectors.toSet());
			if (!jars.equals(sums.keySet()))
			{
				throw new IllegalStateException("SHA256SUMS.txt does not list exactly the jars in " + releaseDir);
			}
		}
		return sums;
	}

	private static Manifest.Blob storeBlob(Path file, String expectedSha, Path blobs) throws IOException
	{
		// Blobs are named by their SHA-256, so identical content across releases is stored once. A
		// blob's name alone proves nothing until its contents are re-hashed.
		String sha = Hashes.sha256(file);
		if (expectedSha != null && !sha.equalsIgnoreCase(expectedSha))
		{
			throw new Hashes.IntegrityException(file + " has SHA-256 " + sha + " but the release says " + expectedSha);
		}
		long size = Files.size(file);
		Path target = blobs.resolve(sha);
		// An existing blob is re-hashed before reuse, so a corrupted copy left by earlier runs
		// stops the publish instead of being referenced.
		if (Files.exists(target))
		{
			Hashes.verify(target, sha, size); // an existing blob must not be trusted blindly
		}
		else
		{
			copyAtomic(file, target);
		}
		Hashes.verify(target, sha, size);
		return new Manifest.Blob(sha, size);
	}

	private static void copyAtomic(Path source, Path target) throws IOException
	{
		// The temporary copy is a hidden sibling with a random suffix in the target's directory.
		// The finally block removes it if the replace did not consume it.
		Path temp = target.resolveSibling("." + target.getFileName() + ".tmp-" + UUID.randomUUID());
		try
		{
			Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
			Fs.replace(temp, target);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	// ---- verify -------------------------------------------------------

	/** Checks the signature, all blobs, the cache pointer and the download sidecars. */
	void verify(Path host, PublicKey key, String channel) throws IOException
	{
		// Reads only from disk and needs only the public key, so it can run on its own against any
		// host folder.
		Path live = host.resolve(channel);
		byte[] json = Files.readAllBytes(live.resolve("manifest.json"));
		String sig = Files.readString(live.resolve("manifest.json.sig"), StandardCharsets.US_ASCII);
		if (!Signatures.verify(key, json, sig))
		{
			throw new IllegalStateException("manifest.json signature does not verify with this public key");
		}
		Manifest m = Manifest.parse(json);

		int checked = 0;
		// Every blob the manifest references must exist under its hash name and match the recorded
		// hash and size.
		for (Manifest.Blob blob : m.blobs().values())
		{
			Path file = host.resolve("blobs").resolve(blob.sha256());
			if (!Files.isRegularFile(file))
			{
				throw new IllegalStateException("Missing blob " + blob.sha256());
			}
			Hashes.verify(file, blob.sha256(), blob.size());
			checked++;
		}
		List<String> pointer = Files.readAllLines(live.resolve("cache-version.txt"), StandardCharsets.US_ASCII);
		// The pointer's first line must equal the cache version and its second line the cache blob
		// hash, compared without case. Any further lines are ignored.
		if (pointer.size() < 2 || !pointer.get(0).strip().equals(m.cache().version()) ||
			!pointer.get(1).strip().equalsIgnoreCase(m.cache().blob().sha256()))
		{
			throw new IllegalStateException("cache-version.txt does not match the manifest's cache");
		}
		// All download files present must have a matching sidecar.
		for (String name : PLAYER_DOWNLOADS)
		{
			Path file = host.resolve(name), sum = host.resolve(name + ".sha256");
			// Downloads are optional, but any download file that exists must have a sidecar whose
			// line matches its current hash.
			if (!Files.exists(file))
			{
				continue;
			}
			if (!Files.isRegularFile(sum))
			{
				throw new IllegalStateException(name + ".sha256 is missing");
			}
			String line = Files.readString(sum, StandardCharsets.US_ASCII).strip();
			if (!line.equals(Hashes.sha256(file) + "  " + name))
			{
				throw new IllegalStateException(name + ".sha256 does not match");
			}
		}
		// Older blobs stand by for players whose manifest is still cached.
		Set<String> referenced = m.blobs().keySet();
		long unreferenced;
		try (Stream<Path> all = Files.list(host.resolve("blobs")))
		{
			unreferenced = all.map(p -> p.getFileName().toString())
				.filter(name -> Hashes.SHA256.matcher(name).matches() && !referenced.contains(name))
				.count();
		}
		out.println("Verified " + channel + " sequence " + m.sequence() + ": signature OK, " + checked +
			" blobs OK" + (unreferenced > 0 ? " (" + unreferenced + " older blobs kept for players mid-update)" : "") + ".");
	}

	// ---- io -----------------------------------------------------------

	static PublicKey readPublicKey(Path file) throws IOException
	{
		// The key file is read as ASCII text and decoded by Signatures; keygen writes it with a
		// trailing newline.
		return Signatures.decodePublic(Files.readString(file, StandardCharsets.US_ASCII));
	}

	/** ISO-8859-1 like java.util.Properties — keys from the client must not silently drift to UTF-8. */
	private static Properties loadProperties(Path file) throws IOException
	{
		Properties p = new Properties();
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1))
		{
			p.load(in);
		}
		return p;
	}

	private static String stripSlash(String url)
	{
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	// ---- arguments ----------------------------------------------------

	static final class UsageException extends IllegalArgumentException
	{
		UsageException(String message)
		{
			super(message);
		}
	}

	/** --name value pairs; {@code --force} is a bare flag. */
	record Args(String command, Map<String, String> values)
	{
		// Options without a value; all other options take one.
		private static final Set<String> FLAGS = Set.of("force");

		/**
		 * The first argument is always the command. Everything after it must be "--name value"
		 * pairs or a bare flag; for example "publish --force --out dist" gives {force=true,
		 * out=dist}.
		 */
		static Args parse(String[] args)
		{
			if (args.length == 0)
			{
				throw new UsageException("usage: keygen | publish | verify (see LAUNCHER.md)");
			}
			Map<String, String> values = new LinkedHashMap<>();
			for (int i = 1; i < args.length; i++)
			{
				if (!args[i].startsWith("--"))
				{
					throw new UsageException("Unexpected argument " + args[i]);
				}
				String key = args[i].substring(2);
				if (FLAGS.contains(key))
				{
					values.put(key, "true");
					continue;
				}
				if (i + 1 >= args.length)
				{
					throw new UsageException("--" + key + " needs a value");
				}
				// A later repeat of the same option replaces the earlier value.
				values.put(key, args[++i]);
			}
			return new Args(args[0], values);
		}

		boolean has(String key)
		{
			return values.containsKey(key);
		}

		boolean flag(String key)
		{
			// Flags are stored as the string "true". Any other value, including one given to a
			// non-flag option, reads as false.
			return "true".equals(values.get(key));
		}

		String get(String key, String fallback)
		{
			return values.getOrDefault(key, fallback);
		}

		/**
		 * Blank values count as missing, so "--out ''" fails here while get would still return the
		 * empty string.
		 */
		String required(String key)
		{
			String v = values.get(key);
			if (v == null || v.isBlank())
			{
				throw new UsageException("--" + key + " is required");
			}
			return v;
		}
	}
}
