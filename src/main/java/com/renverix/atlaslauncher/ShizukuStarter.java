package com.renverix.atlaslauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.launcher.AdbMessage;
import app.launcher.ContextAction;
import app.launcher.DispatchRunnable2;
import app.launcher.DispatchRunnable;

import rikka.shizuku.Shizuku;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Starts Shizuku on boot by connecting to the local adb daemon.
 */
public final class ShizukuStarter extends BroadcastReceiver {
    /**
     * Claimed by the start call that wins compareAndSet; while it is true, later start calls skip
     * the thread and run their callback at once.
     */
    public static final AtomicBoolean starting = new AtomicBoolean();

    /**
     * pingBinder can throw RuntimeException, which is treated as not running. If Shizuku is
     * running or the flag is already claimed, onFinished runs synchronously on the caller's thread
     * when it is not null. Otherwise a thread named shizuku-starter receives the application
     * context and the callback.
     */
    public static void start(Context context, DispatchRunnable2 onFinished) {
        Context appContext = context.getApplicationContext();

        boolean isRunning;
        try {
            isRunning = Shizuku.pingBinder();
        } catch (RuntimeException e) {
            isRunning = false;
        }
        // Because of short-circuit evaluation the flag is claimed only when Shizuku is not
        // running, and the atomic claim lets just one concurrent caller spawn a thread.
        if (isRunning || !starting.compareAndSet(false, true)) {
            if (onFinished != null) onFinished.run();
        } else {
            Thread t = new Thread(new DispatchRunnable(appContext, onFinished, 23), "shizuku-starter");
            t.start();
        }
    }

    /**
     * Upper bound on the payload that readPacket accepts, 262144 bytes, the same as the maximum
     * advertised in the CONNECT packet.
     */
    private static final int MAX_PACKET_DATA = 0x040000;

    /**
     * These 15 bytes go immediately before the token in the signature block built in runAdbShell.
     */
    public static final byte[] SHA1_DIGEST_INFO_PREFIX = new byte[]{
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /**
     * Reads the fixed header, then exactly the declared number of payload bytes; readFully throws
     * EOFException if the stream ends early. Only command, arg0 and payload are kept. A length
     * outside 0..MAX_PACKET_DATA is rejected before allocation, so a corrupt header cannot request
     * a huge array.
     */
    public static AdbMessage readPacket(DataInputStream inputStream) throws IOException {
        byte[] inHeadBytes = new byte[24];
        inputStream.readFully(inHeadBytes);
        ByteBuffer buf = ByteBuffer.wrap(inHeadBytes).order(ByteOrder.LITTLE_ENDIAN);
        AdbMessage in = new AdbMessage();
        // The header is six little-endian ints; the second argument, the checksum and the last
        // word are read but not checked.
        in.command = buf.getInt();
        in.arg0 = buf.getInt();
        buf.getInt();
        int inLength = buf.getInt();
        if (inLength < 0 || inLength > MAX_PACKET_DATA) {
            throw new IOException("Unexpected length " + inLength);
        }
        in.payload = new byte[inLength];
        inputStream.readFully(in.payload);
        return in;
    }

    /**
     * The checksum adds the payload bytes as unsigned values: for example, {0x01, 0xff} gives 256,
     * where signed addition would give 0. The last header word is the bitwise complement of the
     * command. Each packet is flushed so the daemon receives it at once.
     */
    public static void writePacket(OutputStream outputStream, int command, int arg0, int arg1,
                                   byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer buf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~command);
        outputStream.write(buf.array());
        outputStream.write(data);
        outputStream.flush();
    }


    public static String runAdbShell(Context context, Socket socket, String command)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // The timeout applies to each blocking read, so a silent daemon ends in a
        // SocketTimeoutException, which is an IOException, instead of hanging forever.
        socket.setSoTimeout(90000);

        DataInputStream inputStream = new DataInputStream(socket.getInputStream());
        OutputStream outputStream = socket.getOutputStream();

        // Get/Generate RSA key pair.
        File pathKey = new File(context.getFilesDir(), "adbkey");
        File pathKeyPub = new File(context.getFilesDir(), "adbkey.pub");

        KeyFactory factory = KeyFactory.getInstance("RSA");
        KeyPair keyPair;
        // Keys are reused across runs, so a key the daemon has accepted once keeps working. If
        // either file is missing, a new 2048-bit pair is generated and both files are overwritten.
        // The public key is stored in X.509 encoding and the private key in PKCS#8, matching the
        // specs used to read them back.
        if (pathKey.exists() && pathKeyPub.exists()) {
            keyPair = new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pathKeyPub.toPath()))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(pathKey.toPath()))));
        } else {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            keyPair = keyGen.generateKeyPair();
            Files.write(pathKey.toPath(), keyPair.getPrivate().getEncoded());
            Files.write(pathKeyPub.toPath(), keyPair.getPublic().getEncoded());
        }

        final int ADB_AUTH_TOKEN = 1;
        final int ADB_AUTH_SIGNATURE = 2;
        final int ADB_AUTH_RSAPUBLICKEY = 3;

        final int A_AUTH = 0x48545541;
        final int A_CNXN = 0x4e584e43;
        final int A_OPEN = 0x4e45504f;
        final int A_OKAY = 0x59414b4f;
        final int A_CLSE = 0x45534c43;
        final int A_WRTE = 0x45545257;

        final int A_VERSION = 0x01000000;
        final int A_MAXDATA = 0x040000;

        // Send "CONNECT".
        writePacket(outputStream, A_CNXN, A_VERSION, A_MAXDATA, "host::\0".getBytes(StandardCharsets.US_ASCII));

        // localId is this side's stream id in OPEN, OKAY and CLSE; step records whether a
        // signature has already been sent.
        int localId = 1;
        int step = 0;
        while (true) {
            AdbMessage message = readPacket(inputStream);
            switch (message.command) {
                case A_CNXN:
                    // Send command
                    String fullCommand = "shell:" + command + "\0";
                    // The service name ends in a NUL byte, as host:: does in the CONNECT packet.
                    writePacket(outputStream, A_OPEN, localId, 0, fullCommand.getBytes(StandardCharsets.UTF_8));

                    // Collect the output until the stream is closed; other packets are ignored
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    while (true) {
                        AdbMessage reply = readPacket(inputStream);
                        if (reply.command == A_WRTE) {
                            byteStream.write(reply.payload);
                            // Each WRTE is acknowledged with OKAY and the sender's id from arg0;
                            // other packets, such as the OKAY for OPEN, are skipped.
                            writePacket(outputStream, A_OKAY, localId, reply.arg0, new byte[0]);
                        } else if (reply.command == A_CLSE) {
                            writePacket(outputStream, A_CLSE, localId, reply.arg0, new byte[0]);
                            // CLSE is answered with CLSE, and the collected bytes are returned
                            // decoded as UTF-8; the caller's try-with-resources then closes the
                            // socket.
                            return byteStream.toString("UTF-8");
                        }
                    }

                case A_AUTH:
                    // Only token challenges are expected; any other AUTH type, or any unknown
                    // command, aborts with IOException.
                    if (message.arg0 != ADB_AUTH_TOKEN) {
                        throw new IOException("Unexpected " + message.command);
                    }

                    // The first token is signed. A later token means the signature was not
                    // accepted, so the public key is sent instead; step stays 1, so every further
                    // token repeats that.
                    if (step == 0) {
                        PrivateKey key = keyPair.getPrivate();

                        // Prepare the PKCS#1 v1.5 signature block
                        byte[] token = message.payload;
                        // The block is 256 bytes, the size of a 2048-bit modulus, and is encrypted
                        // raw with the private key, which yields a PKCS#1 v1.5 signature over the
                        // token as a ready digest. For a 20-byte token, endPadding = 256 - 15 - 20
                        // = 221: byte 1 is 1, bytes 2..219 are 0xff, and byte 220 stays 0 as a
                        // separator. The prefix then fills bytes 221..235 and the token fills
                        // 236..255.
                        byte[] decrypted = new byte[256];
                        decrypted[1] = 0x01;

                        int endPadding = decrypted.length - 15 - token.length;
                        for (int i = 2; i < endPadding - 1; ++i) decrypted[i] = (byte) 0xff;

                        System.arraycopy(SHA1_DIGEST_INFO_PREFIX, 0, decrypted, endPadding, 15);
                        System.arraycopy(token, 0, decrypted, decrypted.length - token.length, token.length);

                        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        byte[] signature = cipher.doFinal(decrypted);

                        writePacket(outputStream, A_AUTH, ADB_AUTH_SIGNATURE, 0, signature);
                        step = 1;
                    } else {
                        // ContextAction is posted to the main looper before the public key is
                        // sent.
                        new Handler(Looper.getMainLooper()).post(new ContextAction(context, 1));

                        // Calculating public key in the expected format
                        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
                        BigInteger R32 = BigInteger.ONE.shiftLeft(32);
                        BigInteger n = publicKey.getModulus();
                        // n0inv is -n⁻¹ mod 2^32 and rr is 2^4096 mod n, the values adb's public
                        // key format carries alongside the modulus; the inverse exists because an
                        // RSA modulus is odd.
                        BigInteger n0inv = n.mod(R32).modInverse(R32).negate().mod(R32);
                        int r = 2048;
                        BigInteger rr = BigInteger.ONE.shiftLeft(2 * r).mod(n);

                        // Layout: the word count 64, n0inv, 64 modulus words least significant
                        // first, 64 rr words, then the exponent, giving 4 + 4 + 256 + 256 + 4 =
                        // 524 bytes.
                        ByteBuffer pKeyBuf = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
                        pKeyBuf.putInt(r / 32).putInt(n0inv.intValue());
                        for (int i = 0; i < r / 32; i++)
                            pKeyBuf.putInt(n.shiftRight(32 * i).mod(R32).intValue());
                        for (int i = 0; i < r / 32; i++)
                            pKeyBuf.putInt(rr.shiftRight(32 * i).mod(R32).intValue());
                        pKeyBuf.putInt(publicKey.getPublicExponent().intValue());

                        // The key is Base64 without line breaks, followed by a space, a name and a
                        // terminating NUL.
                        byte[] data = (Base64.encodeToString(pKeyBuf.array(), Base64.NO_WRAP) + " geelauncher@headunit\0").getBytes(StandardCharsets.US_ASCII);
                        writePacket(outputStream, A_AUTH, ADB_AUTH_RSAPUBLICKEY, 0, data);
                    }
                    // The loop then reads the next packet, which is either another token or CNXN
                    // once the key is accepted.
                    break;

                default:
                    throw new IOException("Unexpected " + message.command);
            }
        }
    }

    /**
     * Returns silently when the Shizuku package is not installed; the shell command is
     * libshizuku.so in that package's native library directory.
     */
    public static void startShizuku(Context context) {
        ApplicationInfo shizukuInfo;
        try {
            shizukuInfo = context.getPackageManager().getApplicationInfo("moe.shizuku.privileged.api", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String command = shizukuInfo.nativeLibraryDir + "/libshizuku.so";

        // Wait up to 6 seconds for Shizuku to come up
        for (int i = 0; i < 6; ++i) {
            boolean isRunning;
            try {
                isRunning = Shizuku.pingBinder();
            } catch (RuntimeException e) {
                isRunning = false;
            }
            if (isRunning) break;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                return;
            }
        }
        // Try starting it through adb, up to 24 attempts, 5 seconds apart
        for (int i = 0; i < 24; ++i) {
            boolean isRunning;
            try {
                isRunning = Shizuku.pingBinder();
            } catch (RuntimeException e) {
                isRunning = false;
            }
            if (isRunning) return;

            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
                String answer = runAdbShell(context, socket, command);
                Log.i("GeeClimate", "Shizuku starter: " + answer.trim().replace('\n', ' '));
                return;
            } catch (IOException | GeneralSecurityException e) {
                Log.w("GeeClimate", "Cannot start Shizuku through adb, attempt " + i, e);
            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        // goAsync keeps the broadcast pending after onReceive returns; the PendingResult is
        // passed, with 12, into the DispatchRunnable2 that start receives as its completion
        // callback.
        PendingResult pending = goAsync();
        start(context, new DispatchRunnable2(12, pending));
    }
}
