/*
 * Replaces the package manager's archive lookup in tests so that a GET_SIGNATURES request is
 * answered by checking the archive's JAR signature on the JVM. getPackageArchiveInfo lets the
 * superclass parse the archive with the signature flag cleared. Only when signatures were asked
 * for does it call signer, which walks every entry outside META-INF and returns the one
 * certificate chain they all share. The first certificate of that chain becomes the package's
 * single Signature, and any failure along the way gives null rather than an unsigned package.
 */
package cn.soldalix.vbox.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * What Android's package parser does with an archive's signature, where Robolectric cannot: the
 * framework parses the archive itself (package name, version code), but its certificate collection
 * needs native jar and memory-mapping code that the JVM lacks. Here the archive's v1 (JAR)
 * signature is verified with the JVM's own verifier (java.util.jar): every entry outside META-INF
 * must be signed, all by the same signer, and untouched since; an archive that fails is no package
 * (null), as on Android. Registered for every 001 test in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        // Remembered before the flag is stripped, because the superclass call below must not try
        // to collect certificates itself.
        boolean signatures = (flags & PackageManager.GET_SIGNATURES) != 0;
        // Clearing the bit turns, for example, GET_SIGNATURES|GET_ACTIVITIES into GET_ACTIVITIES,
        // so the parse never reaches certificate collection.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath,
                signatures ? flags & ~PackageManager.GET_SIGNATURES : flags);
        // An archive that cannot be parsed stays null, and a caller that asked for no signatures
        // gets the parse as it is, without the jar being opened.
        if (info == null || !signatures) {
            return info;
        }
        Certificate[] signer = signer(archiveFilePath);
        if (signer == null) {
            return null;
        }
        try {
            // Only the leaf certificate, signer[0], is kept as the package's signature; the rest
            // of the chain is dropped.
            info.signatures = new Signature[] {new Signature(signer[0].getEncoded())};
        } catch (java.security.cert.CertificateEncodingException e) {
            return null;
        }
        return info;
    }

    /** The one signer's certificate chain of every entry, or null (unsigned, mixed or tampered). */
    private static Certificate[] signer(String path) {
        // The true argument turns verification on, so reading an entry whose bytes disagree with
        // its signed digest throws SecurityException, which is caught below.
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signer = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Signature files under META-INF/ are not themselves signed, and directories carry
                // no data, so neither takes part in the check.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // the certificates are known once the entry is read to its end
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading verifies the entry's digest
                    }
                }
                // Null here means this entry is unsigned, which rejects the whole archive.
                Certificate[] certs = entry.getCertificates();
                // Arrays.equals compares the chains element by element, so a second signer or a
                // different chain on any later entry returns null.
                if (certs == null || (signer != null && !Arrays.equals(signer, certs))) {
                    return null;
                }
                signer = certs;
            }
            // An archive with no entries outside META-INF leaves signer null, so it counts as
            // unsigned too.
            return signer;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
