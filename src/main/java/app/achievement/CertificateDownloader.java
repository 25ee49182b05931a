package app.achievement;

/**
 * Downloads a certificate PDF; the hosting activity does the download.
 */
public interface CertificateDownloader {
    void downloadPdf(String title, String prefix, String id, String url);
}
