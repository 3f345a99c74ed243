/*
 * Drives a multi-screen password recovery wizard on one TextEntryForm: user id, captcha, code-sent
 * notice, recovery code with new password, and optionally a security question. step records which
 * screen is showing (1 to 5, or 10 when entry came through event 19). handleEvent validates the
 * fields of the current step and calls connect, which creates an account client, advances step and
 * redraws the form. Service failures are turned into localized alerts on the shared ScreenManager.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.pki.CertificateException;

final class LoginFlow {
   private final ScreenManager screenManager;
   private final TextEntryForm form;
   private byte step;
   private ImageResource captcha;
   private String username;
   private String login;
   private String answer;
   private String questionId;
   private String password;
   private final short backCommand;
   /**
    * Recovery code typed at step 4, reused when the password is finally changed and when stepping
    * back to that screen.
    */
   private String code = null;

   LoginFlow(ScreenManager screenManager, byte initialState, short backCommand) {
      this.screenManager = screenManager;
      this.form = new TextEntryForm();
      this.backCommand = backCommand;
      this.enterState(initialState);
   }

   /**
    * State 0 starts at the user id screen and clears the stored username; state 1 jumps straight
    * to the code and new password screen; any other value throws.
    */
   private final void enterState(byte state) {
      switch(state) {
      case 0:
         this.step = 1;
         this.form.showUserIdStep(null, this.backCommand);
         this.username = null;
         break;
      case 1:
         this.step = 4;
         this.form.showNewPasswordStep((String)null);
         break;
      default:
         throw new IllegalArgumentException();
      }

      this.screenManager.show(this.form, true);
   }

   public final void handleEvent(short event) {
      switch(event) {
      // Sets step 10 so that connect takes the same captcha-fetching branch as step 1.
      case 19:
         this.step = 10;
         this.connect();
         return;
      case 60:
         this.stepBack();
         return;
      case 61:
         boolean proceed = true;
         String message = null;
         short errorCode = 0;
         String[] values = this.form.getFieldValues();
         switch(this.step) {
         case 1:
            if(values != null && values.length > 0) {
               this.username = values[0];
            }

            // A username passes if either validation mode returns 0; only when both reject it is
            // message 75 shown.
            if(RegistrationData.validateUsername(this.username, false) != 0 && RegistrationData.validateUsername(this.username, true) != 0) {
               message = LocalStrings.getLocalized(75);
            }
            break;
         case 2:
            this.answer = values[0];
            errorCode = RegistrationData.validateQuestionAnswer(this.captcha.name, this.answer);
            break;
         case 3:
            this.form.showNewPasswordStep((String)null);
            this.step = 4;
            proceed = false;
            break;
         case 4:
            // values[0] is the code, values[1] and values[2] the new password and its
            // confirmation; on a mismatch the fields are cleared, and an empty code is reported
            // only when the passwords match.
            errorCode = RegistrationData.validatePasswordConfirm(values[1], values[2]);
            this.code = values[0];
            this.password = values[1];
            if(errorCode != 0) {
               this.form.clearFields();
            } else if(values[0] == null || values[0].length() == 0) {
               message = LocalStrings.getLocalized(76);
            }
            break;
         case 5:
            this.answer = values[0];
            errorCode = RegistrationData.validateShortText(this.answer);
         }

         // A text message already chosen takes precedence over the error code.
         if(message == null && errorCode != 0) {
            message = WizardController.localizeError(errorCode, this.answer);
         }

         if(message != null) {
            this.screenManager.showMessage(message, AlertType.INFO);
            return;
         }

         if(proceed) {
            this.connect();
            return;
         }
         break;
      case 76:
         this.enterState((byte)0);
      }

   }

   public final String getUsername() {
      return this.username;
   }

   public final String getLogin() {
      return this.login;
   }

   public final String getPassword() {
      return this.password;
   }

   /**
    * Decrements step and redraws that step's screen with the values kept so far; a step outside 1
    * to 5 redraws nothing.
    */
   private final void stepBack() {
      --this.step;
      switch(this.step) {
      case 1:
         this.form.showUserIdStep(this.username, this.backCommand);
         return;
      case 2:
         this.form.showCaptchaStep(this.captcha);
         return;
      case 3:
         this.form.showCodeSentStep();
         return;
      case 4:
         this.form.showNewPasswordStep(this.code);
         return;
      case 5:
         this.form.showSecurityQuestionStep(this.questionId, this.answer);
      default:
      }
   }

   private void connect() {
      AccountManager client = null;

      try {
         String progressText = LocalStrings.getLocalized(131);
         // An indefinite progress indicator stays up until a later branch dismisses it or pushes a
         // screen.
         this.screenManager.showWithIndicator(progressText, (short)-1);
         client = Registry.createAccountClient((AccountListener)null);
         boolean dismissIndicator = false;
         boolean showFormLater = false;
         boolean passwordChanged = false;
         if(this.step != 1 && this.step != 10) {
            if(this.step == 2) {
               client.sendRecoveryMessage(this.username, this.captcha.name, this.answer, LocalStrings.getLocalized(159, new String[]{"{userid}", "{tokenid}"}));
               this.step = 3;
               this.form.showCodeSentStep();
               dismissIndicator = true;
            } else if(this.step == 4) {
               this.answer = null;
               this.questionId = null;
               // The answer and question id are cleared first so a failed lookup cannot leave
               // stale ones; question[0] is the question id and question[1] the login.
               String[] question = client.getPasswordQuestion(this.code);
               this.questionId = question[0];
               this.login = question[1];
               // With no security question the password is changed at once with a null answer;
               // otherwise step 5 asks for the answer.
               if(MiscUtil.isBlank(this.questionId)) {
                  this.questionId = null;
                  client.changePassword(this.login, this.code, this.password, null);
                  passwordChanged = true;
               } else {
                  this.step = 5;
                  this.form.showSecurityQuestionStep(this.questionId, null);
                  dismissIndicator = true;
               }
            } else if(this.step == 5) {
               client.changePassword(this.login, this.code, this.password, this.answer);
               passwordChanged = true;
            }
         } else {
            this.captcha = null;
            this.captcha = client.createCaptcha(this.form.getWidth(), -1);
            this.form.showCaptchaStep(this.captcha);
            this.step = 2;
            // If the form is already on top only the indicator is dismissed; otherwise pushing it
            // through ScreenManager.show also clears the queued indicator, as showScreen empties
            // the alert queue.
            if(this.screenManager.peek() instanceof TextEntryForm) {
               dismissIndicator = true;
            } else if(this.form.size() > 0) {
               this.screenManager.show(this.form, true);
            } else {
               showFormLater = true;
            }
         }

         // The confirmation alert has a timeout, so queuing it removes the indicator alert.
         if(passwordChanged) {
            this.screenManager.showAlertWithCode(163, AlertType.CONFIRMATION, (short)71);
         }

         if(showFormLater && !(this.screenManager.peek() instanceof TextEntryForm)) {
            this.screenManager.show(this.form, true);
         }

         if(dismissIndicator) {
            this.screenManager.dismissTop();
         }
      } catch (AccountServiceException e) {
         // An -8 failure while sending the recovery message returns to the user id screen.
         if (e.code == -8 && step == 2) {
            stepBack();
         }
         else if (step == 2 && (e.code == -1
                  || e.code == -99 && captcha != null))
         {
            // fetch a new captcha image
            try {
               captcha = client.createCaptcha(form.getWidth(), -1);
               form.showCaptchaStep(captcha);
            }
            catch (Exception ignored) {}
         }
         // Maps service codes to message ids, for example -10 to 62; any unlisted code uses 235.
         int messageId = 0;
         switch(e.code) {
         case -13:
            messageId = 59;
            break;
         case -10:
            messageId = 62;
            break;
         case -9:
            messageId = 79;
            break;
         case -8:
            messageId = 232;
            break;
         case -7:
            messageId = 231;
            break;
         case -6:
            messageId = 236;
            break;
         case -1:
            messageId = 72;
            break;
         default:
            messageId = 235;
         }

         boolean shown;
         if(shown = messageId > -1) {
            this.screenManager.showAlert(messageId, AlertType.ERROR);
         }

         if(shown) {
            return;
         }
      } catch (CertificateException e) {
         // Certificate failures reuse message 59, the same as code -13.
         screenManager.showAlert(59, AlertType.ERROR);
      } catch (Exception e) {
         String errorText = LocalStrings.getLocalized(235);
         this.screenManager.showMessage(errorText, AlertType.ERROR);
      } finally {
         // The client is stopped whether the step succeeded or failed.
         if(client != null) {
            client.stop();
         }

      }

   }
}
