package cardstandin;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Hands a stand-in card out as an android.nfc.Tag, for the library code that reaches a card
 * through Android's tag technologies (MifareClassic, NfcA, ...) instead of IReader. Android's own
 * technology classes build the frames; the tag's service, which is the NFC service on a phone,
 * passes each one to the card and reports a refused frame as a failed exchange. Used by the
 * tests only.
 */
public final class StandInTag {

    private StandInTag() {
    }

    /**
     * @param technologies android.nfc.tech.TagTechnology codes
     * @param extras one Bundle for each technology, as Android fills them (NfcA: sak and atqa)
     */
    public static Tag of(StandInCard card, int[] technologies, Bundle[] extras) {
        InvocationHandler service = (proxy, method, args) -> {
            switch (method.getName()) {
            case "transceive":
                try {
                    card.connect();
                    return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, card.transceive((byte[]) args[1]));
                } catch (IOException e) {
                    // Every refused frame becomes RESULT_FAILURE, which Android's tag technologies
                    // turn into IOException("Transceive failed"). A real NFC service can also
                    // report a lost tag or a frame that is too long.
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                }
            case "getMaxTransceiveLength":
                return 253;
            case "isPresent":
            case "isTagUpToDate":
                return true;
            default:
                // connect, reconnect, timeouts and the NDEF calls: success, nothing to report
                Class<?> type = method.getReturnType();
                return type == int.class ? 0 : (type == boolean.class ? Boolean.FALSE : null);
            }
        };
        INfcTag tagService = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] { INfcTag.class }, service);
        return new Tag(card.getProtocolDetails().uid, technologies, extras, 1, 0L, tagService);
    }

    /**
     * Robolectric's shadow of the tag technologies keeps connect() to itself and never tells the
     * tag, whose own check then refuses every exchange. This shadow, registered in
     * robolectric.properties, shadows nothing, so Android's own connect(), close() and
     * isConnected() run: the technology whose connect() was called is the tag's connected one.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class AndroidTechnologies {
    }
}
