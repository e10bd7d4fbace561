/*
 * Builds signed update packages for tests by running command-line tools as child processes, and
 * gives the running test app the same key. key creates a PKCS12 store, and make writes a minimal
 * manifest, packages it and signs the result with a store from key. signInstalledApp loads that
 * store and puts its certificate onto the app's package info. All three share the fixed password
 * and alias, so a store made with other values cannot be used here. The tools are found through
 * the PATH, and any non-zero exit becomes an IOException carrying the tool's output.
 */
package cn.soldalix.vbox.host;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * Update packages made for a test or a run: a signing key (the JDK's keytool), an APK with only its
 * manifest (Debian's aapt, against the platform's framework-res.apk) signed with that key (the
 * JDK's jarsigner), and the host's installed app given the key's certificate, as an app installed
 * on the box carries the certificate it was signed with.
 */
public final class UpdateApk {
    /**
     * Serves as both the store password and the key password, since jarsigner and signInstalledApp
     * open the store with this one value.
     */
    private static final String PASSWORD = "update-test";
    private static final String ALIAS = "box";

    private UpdateApk() {
    }

    /** A new signing key in dir/name.p12. */
    public static File key(File dir, String name) throws IOException, InterruptedException {
        File store = new File(dir, name + ".p12");
        // keytool refuses to add an alias that already exists in the store, so each call needs a
        // fresh dir or name.
        run("keytool", "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", ALIAS, "-dname", "CN=" + name,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650");
        return store;
    }

    /** An APK of the package with the version code, signed with the key, as dir/name. */
    public static File make(File dir, String name, String packageName, int versionCode, File key)
            throws IOException, InterruptedException {
        // The manifest goes in a side directory next to the APK. The result of mkdirs is ignored,
        // so a failure shows only when the write below throws.
        File work = new File(dir, name + ".d");
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml");
        // versionName is built from the code, so versionCode 7 gives 1.0.7. packageName is pasted
        // into the XML unescaped, so it must be a plain package name.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    package=\"" + packageName + "\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"1.0." + versionCode + "\">\n"
                + "    <application />\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, name);
        // -f overwrites an APK already at that path, and -I resolves the android: attributes
        // against the framework resources at that fixed path.
        run("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // jarsigner signs the APK in place, adding the META-INF signature files that
        // ShadowArchivePackageManager verifies on lookup.
        run("jarsigner", "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                apk.getPath(), ALIAS);
        return apk;
    }

    /** Gives the installed app the certificate of the key. */
    public static void signInstalledApp(File key) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(key)) {
            store.load(in, PASSWORD.toCharArray());
        }
        Application app = RuntimeEnvironment.getApplication();
        // This changes the app's own mutable package info, so comparing the installed app's
        // signatures with an update signed by the same key can match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(store.getCertificate(ALIAS).getEncoded())};
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout so that one read drains both. Reading everything before
        // waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + new String(out, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // The loop runs until the stream ends, which happens when the child closes its output.
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
