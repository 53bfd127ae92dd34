/*
 * Performs one update for a single folder given as installation folder, extraction folder and
 * server URL. main posts the first line of version.txt to the server, with up to four attempts ten
 * seconds apart. It splits the reply into a download URL and an optional MD5 checksum and size. It
 * then downloads Temp.zip, compares its length, digest and size with the reply, and extracts it.
 * Checksum supplies the digest for that comparison.
 */
package cl.velvotec.upd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class JettyUpdate20200122 {

    private static final int BUFFER_SIZE = 16000;

    public static void main(String[] args) {
        GXPostSender sender = new GXPostSender();
        String folder = args[0];
        String unzipFolder = args[1];
        String serverUrl = args[2];

        String vr="";
        try {

            // folder is joined without a separator, so it must end with one for version.txt,
            // Temp.zip and err.txt to resolve inside it.
            BufferedReader br = new BufferedReader(new FileReader(folder + "version.txt"));
            vr = br.readLine();
            br.close();
        } catch (Exception e) {
            System.out.println("Su instalacion es nueva o esta muy desactualizada. Se esta descargando VelvotecAPP, por favor espere unos minutos");
        }

        String resp="";
        boolean timeout=true;
        int reintento=0;
        // Each failed post increments reintento, and after the fourth failure the loop ends with
        // resp still empty.
        while(timeout){
            timeout=false;
            try {
                if(reintento>0) {
                    Thread.sleep(10000);
                }
                resp = sender.sendPost(serverUrl, "fecha=" + vr);
            }catch(Exception e){
                timeout=true;
                reintento++;
                if(reintento >3)
                    timeout=false;
            }
        }

        // An empty reply splits into one empty element, so downloadUrl is empty, new URL below
        // throws, and the catch reports the failure.
        String[] parms =  resp.split(";");
        String downloadUrl = "";
        String checksum="";
        Long size=0L;
        if (parms.length==1) {
            downloadUrl = parms[0];
        }else{
            downloadUrl = parms[0];
            checksum= parms[1];
            size = Long.parseLong(parms[2]);
        }
        System.out.println("Link Descarga:"+downloadUrl);
        try {
            File file = new File(folder + "Temp.zip") ;
            System.out.println(resp);
            if (file.exists() ) {
                if(file.delete()){
                    System.out.println(file.getName() + " fue borrado");
                }else{
                    System.out.println("Fallo eliminacion de err.txt");
                }
            }
            String dstFolder = folder ;
            // The added separator only affects the directory created here. The file paths below
            // still use folder unchanged.
            if(!dstFolder.endsWith(File.separator) && !dstFolder.endsWith("/"))
                dstFolder +=File.separator;
            File dstFile = new File(dstFolder);
            if (!dstFile.exists())
                dstFile.mkdirs();

                            URL urlD = new URL(downloadUrl);
                            URLConnection ucon = urlD.openConnection();
                            ucon.connect();
                            // Used only as a lower bound for the saved file's length. It is -1
                            // when absent, which lets any size pass.
                            String contentLengthStr = ucon.getHeaderField("content-length");
                            int contentLength = contentLengthStr == null ? -1 : Integer.parseInt(contentLengthStr);
                            ucon.getInputStream().close();
                            System.out.println("Se van a descargar ..." + contentLength);

            //guardo zip en Temp.zip
            dstFile = new File(folder + "Temp.zip");
            // Fetches the file again over a new connection with the library's default timeouts.
            FileUtils.copyURLToFile(urlD, dstFile);
                            System.out.println("Finalizo la descarga, se descargaron:"+dstFile.length());
                            // A file shorter than the announced length skips verification and
                            // extraction.
                            if (dstFile.length()>=contentLength) {

                // verifico que el tamaño sea el mismo
                long fileSize=dstFile.length();

                boolean success = true;
                // Without a checksum in the reply, the file is extracted without hash or size
                // checks.
                if(!checksum.equals("")) {
                    System.out.println("Comprobando archivos ...");
                    String dChecksum = Checksum(folder + "Temp.zip");
                    System.out.println("Checksum 1:["+checksum+"]");
                    System.out.println("Checksum 2:["+dChecksum+"]");
                    System.out.println("Size 1:["+size+"]");
                    System.out.println("Size 2:["+dstFile.length()+"]");
                    if (!dChecksum.equals(checksum) ) {
                        success = false;
                    }
                    // size is a Long that is unboxed here to compare with the length on disk.
                    if(size != fileSize)
                        success = false;
                }
                System.out.println("Success ="+success);
                // err.txt is cleared on each attempt that reaches verification. It is recreated
                // only when a full.zip download fails the checks.
                File fileErr = new File(folder + "err.txt") ;
                if (fileErr.exists() ) {

                    if(fileErr.delete()){
                        System.out.println(fileErr.getName() + " fue borrado");
                    }else{
                        System.out.println("Fallo eliminacion de err.txt");
                    }
                }
                if (success) {
                    System.out.println("Descarga exitosa, descomprimiendo...");
                    UnZip unZip = new UnZip();
                    unZip.unZipIt(folder + "Temp.zip", unzipFolder);
                    file = new File(folder + "Temp.zip") ;
                    if (file.exists() ) {
                        if(file.delete()){
                            System.out.println(file.getName() + " fue borrado");
                        }else{
                            System.out.println("Fallo eliminacion de err.txt");
                        }
                    }

                } else {
                    System.out.println("Descarga fallo");
                    if(downloadUrl.contains("full.zip")){
                        // The dialog blocks until it is dismissed, and only then is err.txt
                        // created.
                        JOptionPane.showMessageDialog(null, "Ha ocurrido una falla en la descarga");
                        fileErr.createNewFile();
                    }
                }
            } else{
                System.out.println("Descarga fallo");
            }

        } catch (Exception e) {
            System.out.println("Falla en el proceso de descarga:");
            e.printStackTrace();
        }

    }

    /**
     * Returns the lowercase hex MD5 of the file, or an empty string when it cannot be read, which
     * never matches a non-empty expected checksum.
     */
    public static String Checksum(String path) {
        String checksum="";
        try (InputStream is = Files.newInputStream(Paths.get(path))) {
            checksum = DigestUtils.md5Hex(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
		return checksum;
	}

}
