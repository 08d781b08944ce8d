package game.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicenceTest {
    /**
     * A Vector, so each append and each toString or size call is synchronized on the list itself.
     */
    private static final List<String> serverLog = new Vector<>();

    @BeforeClass
    public static void startLicenceStandIn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Emulator.startStub("LicenseServer.java", serverLog, String.valueOf(port));
        // Fails the whole class if "listening" has not appeared within 30 seconds.
        assertTrue(Emulator.waitFor(() -> serverLog.toString().contains("listening"), 30000));
        System.setProperty("licence.url", "http://127.0.0.1:" + port + "/");
        Emulator.start();
    }

    private static boolean errorDialogShown() throws InterruptedException {
        // True only when the text screen is the overlay and its main layer carries
        // ModeController.resultCodeB, polled for up to 15 seconds.
        return Emulator.waitFor(() -> GameScreen.overlay == GameScreen.textScreen
                && GameScreen.textScreen.mainLayer != null
                && GameScreen.textScreen.mainLayer.actionId == ModeController.resultCodeB, 15000);
    }

    private static void submitKey(String key) throws Exception {
        // Precondition: the key prompt must be on screen within 5 seconds; the text goes straight
        // into its field, and fire (-5) submits it.
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 5000));
        GameScreen.inputScreen.inputField.setText(key);
        Emulator.press(-5);
    }

    @Test
    public void typedKeyIsRefusedByTheStandInAndThePromptComesBack() throws Exception {
        submitKey("ABC-123");
        assertTrue(Emulator.waitFor(() -> serverLog.toString().contains("ABC-123"), 15000));
        assertTrue(errorDialogShown());
        assertFalse(LicenseChecker.licensed);
        // Fire dismisses the error; the prompt must return while LoadingScreen is still current,
        // so a refused key never gets the program past loading.
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 5000));
        assertSame(LoadingScreen.class, GameScreen.currentScreen.getClass());
    }

    @Test
    public void emptyKeyIsRefusedWithoutARequest() throws Exception {
        int before = serverLog.size();
        // A key of blanks only counts as empty.
        submitKey("   ");
        assertTrue(errorDialogShown());
        // Gives a late request 1.5 seconds to reach the log, so the unchanged size shows that none
        // was sent.
        Thread.sleep(1500);
        assertTrue(serverLog.size() == before);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> GameScreen.overlay == GameScreen.inputScreen, 5000));
    }

    @Test
    public void signatureCheckFailsForWrongKeyOrSignature() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("Ed25519");
        KeyPair right = gen.generateKeyPair();
        KeyPair wrong = gen.generateKeyPair();
        byte[] data = "ok|nonce|token".getBytes("UTF-8");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(right.getPrivate());
        signer.update(data);
        byte[] sig = signer.sign();
        assertTrue(SignatureVerifier.verify(raw(right), data, sig));
        assertFalse(SignatureVerifier.verify(raw(wrong), data, sig));
        // Flipping one bit of the signature must make an otherwise valid check fail.
        sig[5] ^= 1;
        assertFalse(SignatureVerifier.verify(raw(right), data, sig));
        // An empty key must yield false rather than throw, or the test fails.
        assertFalse(SignatureVerifier.verify(new byte[0], data, sig));
    }

    private static byte[] raw(KeyPair pair) {
        // The X.509 encoding of an Ed25519 public key ends with the 32-byte raw key, so for a
        // 44-byte encoding this keeps bytes 12 to 43.
        byte[] enc = pair.getPublic().getEncoded();
        return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }
}
