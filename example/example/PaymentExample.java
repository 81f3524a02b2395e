package example;

import card.StandInCard;
import com.sylatix.terminalsdk.TerminalSdk;
import com.sylatix.terminalsdk.TransactionInterface;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider.InterfaceType;
import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;
import com.sylatix.terminalsdk.objects.CvmObject;
import com.sylatix.terminalsdk.objects.CvmType;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.utility.ByteUtility;
import com.sylatix.terminalsdk.utility.PINUtility;

import java.math.BigDecimal;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a payment: the shipped configuration from the classpath, a display and an observer that
 * print, the stand-in card (card.StandInCard) as reader, a PIN pad that enters 1234. Arguments: the amount
 * (e.g. 12.50), the card (standard, decline, expired, other-aid, error, no-ppse), the interface (contactless,
 * contact, magstripe), how to start (pay, or proceed: SELECT PPSE by the host, then
 * proceedWithMastercardTransaction) and the card's offline data authentication (none, sda, dda, cda).
 */
public final class PaymentExample {

    public static void main(String[] args) throws Exception {
        // Amount in minor units: 12.50 becomes 1250; digits past the second decimal are dropped,
        // so 12.505 also gives 1250.
        String amount = new BigDecimal(args[0]).movePointRight(2).toBigInteger().toString();
        String option = args.length > 1 ? args[1] : "standard";
        // A name that matches no InterfaceType constant after upper-casing makes valueOf throw
        // IllegalArgumentException.
        StandInCard card = new StandInCard(args.length > 2 ? InterfaceType.valueOf(args[2].toUpperCase())
                : InterfaceType.CONTACTLESS);
        if (option.equals("decline")) {
            card.setDeclines(true);
        } else if (option.equals("expired")) {
            // The engine turns 200131 into 1200131 by adding a million to values below 500000, and
            // sets bit 0x40 of TVR byte 2 when that is below the transaction date handled the same
            // way.
            card.set("5F24", "200131");
        } else if (option.equals("other-aid")) {
            card.setApplications("A0000000651010/JCB/1/05");
        } else if (option.equals("error")) {
            // 0xA8 is the instruction of the engine's GPO; a status word other than 9000 there
            // ends the run as END_APPLICATION with L2 STATUS_BYTES.
            card.failWith(0xA8, 0x6985);
        } else if (option.equals("no-ppse")) {
            // Contactless, a failed SELECT PPSE ends the run with L2 NO_PPSE; contact, the engine
            // falls back to selecting the profile's AIDs.
            card.setDirectories(false, false);
        }
        if (args.length > 4 && !args[4].equals("none")) {
            card.setOda(args[4]);
        }
        CompletableFuture<ReaderOutcome> outcome = new CompletableFuture<ReaderOutcome>();
        TransactionInterface terminal = TerminalSdk.getInstance().getConfiguration()
                .withCardCommunication(card)
                .withResourceProvider(name -> PaymentExample.class.getResourceAsStream("/" + name))
                .withTransactionObserver(outcome::complete)
                .withMessageDisplayProvider(ui -> System.out.println("Display: " + ui.getMessageIdentifier()
                        .getUIRDMessage() + " (" + ui.getStatus().getValue() + ")"))
                .withLogger(new ApduPrinter())
                .withVerificationMethodProvider(type -> new CvmObject(CvmType.PLAINTEXT_OFFLINE_PIN) {
                    // When the engine performs offline PIN it builds its VERIFY PIN block from
                    // this value; a null PIN would set bit 0x08 of TVR byte 3 instead.
                    @Override
                    public String getPin() {
                        return "1234";
                    }

                    @Override
                    public PINUtility.PINFormat getPinFormat() {
                        return PINUtility.PINFormat.ISO_FORMAT_2;
                    }
                })
                .initializeLibrary();
        PaymentData payment = new PaymentData();
        // 9F02 is n 6, twelve digits, so 1250 is left-padded to 000000001250; payment data goes in
        // after the profiles' values and wins over them.
        payment.paymentData.put(0x9F02, String.format("%12s", amount).replace(' ', '0'));
        payment.paymentData.put(0x5F2A, "0826");
        if (args.length > 3 && args[3].equals("proceed")) {
            // Needed here because, given a PPSE response, the engine skips connectCard itself.
            card.connectCard();
            byte[] ppse = card.sendReceive(ByteUtility.hexStringToByteArray("00A404000E325041592E5359532E444446303100"));
            terminal.proceedWithMastercardTransaction(payment, ppse);
        } else {
            terminal.initiatePayment(payment);
        }
        // Throws TimeoutException when no outcome arrives within ten seconds.
        System.out.println(outcome.get(10, TimeUnit.SECONDS));
    }

    /** Prints the APDU exchanges of the library's log. */
    private static final class ApduPrinter implements TransactionProcessLogger {
        public void logApduExchange(String message) {
            System.out.println(message);
        }

        public void logCryptoOperations(String message) {
        }

        public void logInternalOperation(String message) {
        }

        public void logDebug(String message) {
        }

        public void logInfo(String message) {
        }

        public void logWarning(String message) {
        }

        /**
         * Also receives SdkLog.e messages, such as the engine's note of an unexpected exception.
         */
        public void logError(String message) {
            System.out.println("Error: " + message);
        }

        public void logTlvParsing(String message) {
        }
    }
}
