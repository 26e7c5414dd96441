/*
 * Hands out key stores: a software one obtained from LibraryManager, or a hardware one wrapped
 * around a SAM AV2 supplied by SAMFactory. The factory itself is a singleton created lazily. The
 * hardware lookup reports through the caller's callback instead of returning a value. It reports
 * null when the SAM AV2 is null or when a SAM AV1 connects.
 */
package com.ralvelor.nfclib.keystore.common;

import android.content.Context;

import com.ralvelor.nfclib.IHardwareKeystoreConnectedCallback;
import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;
import com.ralvelor.nfclib.keystore.hardware.SAMFactory;
import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

public class KeyStoreFactory {
   /**
    * Created on the first getInstance call and reused after that; the protected constructor steers
    * callers to getInstance.
    */
   private static KeyStoreFactory instance = null;

   protected KeyStoreFactory() {
   }

   public static KeyStoreFactory getInstance() {
      KeyStoreFactory factory = instance;
      if(factory == null) {
         KeyStoreFactory created = new KeyStoreFactory();
         instance = created;
         factory = created;
      }

      return factory;
   }

   public IKeyStore getSoftwareKeyStore() throws SmartCardException {
      // Delegates entirely to LibraryManager; the factory keeps no software store of its own.
      return LibraryManager.getKeyStore();
   }

   public void getHardwareKeyStore(Context context, final IHardwareKeystoreConnectedCallback callback) throws SmartCardException {
      // Returns nothing. The caller receives the store only through callback, invoked from inside
      // the SAMFactory connection callback.
      SAMFactory.getInstance().getSAM(context, new ISamConnectedCallback() {
         @Override
         public final void onSAMAv2Connected(SamAV2 samAv2) {
            // A null SAM AV2 is passed on as a null key store instead of being wrapped.
            if(samAv2 == null) {
               callback.onHardwareKeyStoreConnected(null);
            } else {
               HardwareKeyStore keyStore = new HardwareKeyStore(samAv2);
               callback.onHardwareKeyStoreConnected(keyStore);
            }
         }

         // SAM AV1 cannot back a hardware key store.
         @Override
         public final void onSAMAv1Connected(SamAV1 samAv1) {
            callback.onHardwareKeyStoreConnected(null);
         }
      });
   }

   /**
    * Names the two kinds of store this factory can provide: software and hardware.
    */
   public enum KeyStoreType {
      SOFTWARE,
      HARDWARE
   }
}
