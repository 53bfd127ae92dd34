/*
 * Downloads and installs one update from three arguments: installation folder, extraction folder
 * and server URL. main posts the first line of version.txt to the server once and treats the whole
 * reply as the download URL. It saves the file as Temp.zip through Downloader, extracts it and
 * deletes the zip. Downloader wraps the download channel in RBCWrapper, which counts bytes and
 * calls back into Downloader to print progress after each read that returns data.
 */
package cl.velvotec.upd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class JettyUpdate2 {

    private static final int BUFFER_SIZE = 16000;

    public static void main(String[] args) {
        GXPostSender sender = new GXPostSender();
        String folder = args[0];
        String unzipFolder = args[1];
        String serverUrl = args[2];

        String vr="";
        try {

            // No separator is inserted, so folder must already end with one for version.txt and
            // Temp.zip to resolve inside it.
            BufferedReader br = new BufferedReader(new FileReader(folder + "version.txt"));
            vr = br.readLine();
            br.close();
        } catch (Exception e) {
            System.out.println("Su instalacion es nueva o esta muy desactualizada. Se esta descargando VelvotecAPP, por favor espere unos minutos");
        }
        try {
            String resp = sender.sendPost(serverUrl, "fecha=" + vr);
            File file = new File(folder + "Temp.zip") ;
            System.out.println(resp);
            if (file.exists()) {
                if(file.delete()){
                    System.out.println(file.getName() + " is deleted!");
                }else{
                    System.out.println("Delete operation is failed.");
                }
            }
            // The reply is parsed here so that a value that is not a URL throws
            // MalformedURLException, which skips the download and the extraction.
            new URL(resp);
            // The constructor performs the whole download and throws when fewer bytes arrived than
            // announced, so extraction only follows a full transfer.
            new Downloader(folder + "Temp.zip", resp);
            UnZip unZip = new UnZip();
            unZip.unZipIt(folder + "Temp.zip", unzipFolder);
            file = new File(folder + "Temp.zip") ;
            if (file.exists()) {
                if(file.delete()){
                    System.out.println(file.getName() + " is deleted!");
                }else{
                    System.out.println("Delete operation is failed.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies until read returns -1 and then flushes. Neither stream is closed here.
     */
    public static void copy(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buf = new byte[bufferSize];
        int n = input.read(buf);
        while (n >= 0) {
            output.write(buf, 0, n);
            n = input.read(buf);
        }

        output.flush();
    }

    private static interface RBCWrapperDelegate {
        public void rbcProgressCallback(RBCWrapper rbc, double progress);
    }

    /**
     * readSoFar adds up the bytes the wrapped channel returns. expectedSize is -1 when the length
     * is unknown.
     */
    private static final class RBCWrapper implements ReadableByteChannel {
        private RBCWrapperDelegate delegate;
        private long expectedSize;
        private ReadableByteChannel rbc;
        private long readSoFar;

        RBCWrapper(ReadableByteChannel rbc, long expectedSize, RBCWrapperDelegate delegate) {
            this.delegate = delegate;
            this.expectedSize = expectedSize;
            this.rbc = rbc;
        }

        @Override
        public void close() throws IOException {
            rbc.close();
        }

        public long getReadSoFar() {
            return readSoFar;
        }

        @Override
        public boolean isOpen() {
            return rbc.isOpen();
        }

        @Override
        public int read(ByteBuffer bb) throws IOException {
            int n;
            double progress;

            if ((n = rbc.read(bb)) > 0) {
                readSoFar += n;
                // For example, 500 bytes read of 2000 expected gives 25.0. An unknown or zero size
                // passes -1 to the callback.
                progress = expectedSize > 0 ? (double) readSoFar / expectedSize * 100.0 : -1.0;
                delegate.rbcProgressCallback(this, progress);
            }

            return n;
        }
    }

    private static final class Downloader implements RBCWrapperDelegate {

        public Downloader(String localPath, String remoteURL) throws IOException {
            try {
                URL url = new URL(remoteURL);

                RBCWrapper rbc = new RBCWrapper(Channels.newChannel(url.openStream()), contentLength(url), this);

                FileOutputStream fos = new FileOutputStream(localPath);
                // Passing Long.MAX_VALUE keeps the transfer going until the wrapped channel hits
                // end of stream.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                fos.close();
                rbc.close();
                // This check never fires when expectedSize is -1, since any count is at least
                // that.
                if (rbc.getReadSoFar() < rbc.expectedSize)
                    throw new IOException("Descarga incompleta, se descargaron " + rbc.getReadSoFar() + " de " + rbc.expectedSize + " bytes");
            } catch (Exception e) {
                System.err.println("Uh oh: " + e.getMessage());
                throw e;
            }
        }

        @Override
        public void rbcProgressCallback(RBCWrapper rbc, double progress) {
            try{
                // The console is cleared through cmd before each progress line. A failure here is
                // only printed, and progress output goes on.
                new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
            }catch(IOException | InterruptedException e){
                e.printStackTrace();
            }
            System.out.println(String.format("Se han descargado %d bytes, %.02f%%", rbc.getReadSoFar(), progress));
        }

        /**
         * Returns the Content-Length from a HEAD request, or -1 when the header is absent or the
         * request throws.
         */
        private int contentLength(URL url) {
            int contentLength = -1;
            try {
                // This is a static, JVM-wide setting, so it also turns off redirects for
                // HttpURLConnections created later in the process.
                HttpURLConnection.setFollowRedirects(false);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("HEAD");

                contentLength = con.getContentLength();
                con.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return contentLength;
        }

    }

}
