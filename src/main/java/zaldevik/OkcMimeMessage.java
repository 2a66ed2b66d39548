/*
 * Extends MimeMessage so that a caller-supplied Message-ID header overwrites the generated one
 * each time headers are updated before sending.
 */
package zaldevik;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

class OkcMimeMessage extends MimeMessage {
    private String messageID = null;

    public OkcMimeMessage(Session session, String messageID) {
  super(session);
  this.messageID = messageID;
    }

    public void setMessageID(String messageID) {
  this.messageID = messageID;
    }

    public void updateHeaders() {
  try {
      super.updateHeaders();
      // With a null ID, the header set by the superclass stays as it is.
      if (messageID != null)
    super.setHeader("Message-ID", messageID);
  }
  catch (Exception e) {
  }
    }
}
