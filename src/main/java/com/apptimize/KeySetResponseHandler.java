/*
 * Passes the result of a key-set request made by a RequestTask to the callback of that task's
 * parent, logging under KeyRequestClient.TAG. handleResponse gives the callback the parent's url
 * and the received key set. onStart, onComplete and onError each report a failure for that url
 * instead.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class KeySetResponseHandler implements ResponseHandler<Set<String>> {
   /**
    * The parent reached through this task supplies both the url and the callback.
    */
   final RequestTask task;
   private static final String[] STRINGS;

   static {
      // XOR-decodes the string table with a rolling five-character key
      String[] encoded = {"", "", "", "", "", ""};
      STRINGS = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
               case 0:
                  key = 70;
                  break;
               case 1:
                  key = 60;
                  break;
               case 2:
                  key = 124;
                  break;
               case 3:
                  key = 55;
                  break;
               default:
                  key = 26;
                  break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
         }
         STRINGS[index] = new String(chars).intern();
      }
   }

   KeySetResponseHandler(RequestTask task) {
      this.task = task;
   }

   @Override
   public void handleResponse(Set<String> keys, HttpURLConnection connection) {
      ApptimizeLog.logForcedInfo(KeyRequestClient.TAG, STRINGS[2]);
      // A null keys set throws a NullPointerException at keys.toString(), before the success
      // callback runs.
      ApptimizeLog.logForcedDebug(KeyRequestClient.TAG, STRINGS[3] + this.task.parent.url + STRINGS[4] + keys.toString());
      this.task.parent.callback.onSuccess(this.task.parent.url, keys);
   }

   @Override
   public void onStart() {
      ApptimizeLog.logForcedInfo(KeyRequestClient.TAG, STRINGS[0]);
      this.task.parent.callback.onFailure(this.task.parent.url);
   }

   @Override
   public void onComplete() {
      ApptimizeLog.logForcedError(KeyRequestClient.TAG, STRINGS[1]);
      this.task.parent.callback.onFailure(this.task.parent.url);
   }

   @Override
   public void onError() {
      ApptimizeLog.logInfo(KeyRequestClient.TAG, STRINGS[5]);
      this.task.parent.callback.onFailure(this.task.parent.url);
   }
}
