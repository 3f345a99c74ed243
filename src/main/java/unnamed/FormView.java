/*
 * Runs a five-step registration form on one InputForm screen, pre-filling each step from the
 * shared RegistrationData. Each show*Step method calls setupScreen before adding its items, which
 * resets the title, drops confirmField and removes newPictureCommand, then assigns primaryField.
 * Only the password step sets confirmField and only the captcha step adds newPictureCommand, so
 * isInputValid's length rule and that command apply on those steps alone.
 */
package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public final class FormView extends InputForm {

   private RegistrationData data;
   private TextField confirmField;
   /**
    * Created once on the first captcha step and reused; setupScreen removes it from the screen on
    * every step.
    */
   private MenuCommand newPictureCommand;

   public FormView(RegistrationData data) {
      super(null);
      this.data = data;
   }

   private final void setupScreen(int step, boolean active, String value,
                                  short commandId, int mode, boolean required) {
      // title shows the current step out of five
      this.setTitle(LocalStrings.getLocalized(248,
         new String[] {Integer.toString(step),
                       Integer.toString(5)}));
      confirmField = null;
      if (newPictureCommand != null) {
         this.removeCommand(newPictureCommand);
      }

      int labelId;
      if (step == 5) {
         labelId = 238;
      } else {
         labelId = 285;
      }
      this.configureCommands((short) labelId, (short) 18, true, value, commandId,
                             mode, required);
   }

   public final void showUserIdStep(String[] suggestions) {
      setupScreen(1, true, data.getUsername(), (short) 2, 3, false);
      this.addLabel((short) 269);
      String s;
      if (suggestions != null) {
         // For suggestions {"a", "b"} the joined text is "a, b", which is inserted into localized
         // string 149; with no suggestions string 270 is used instead.
         s = ResourceUtil.join(suggestions, ", ");
         s = Local.getLocalized(149, new String[] {s});
      } else {
         s = LocalStrings.getLocalized(270);
      }

      this.primaryField = this.addTextFieldWithLabel((short) 271,
            data.getUsername(), s, 32, 524288, null);
   }

   public final void showPasswordStep() {
      setupScreen(2, true, data.getPassword(), (short) 55, 6, false);
      // lastSignal is reset and the password field becomes the watched field before the first icon
      // is rendered from its current text.
      this.lastSignal = -128;
      this.primaryField = this.addTextField((short) 157, data.getPassword(),
                                  (short) 164, 18, 65536, null);
      this.watchedField = this.primaryField;
      Image image;
      image = this.renderSignalIcon(this.primaryField.getString());
      this.imageItem = new ImageItem(null, image, 0, null);
      this.append(this.imageItem);
      // Pre-filled with the stored password, like the password field above, so revisiting the step
      // shows both filled with the same value.
      confirmField = new TextField(LocalStrings.getLocalized(39),
                          data.getPassword(), 18, 65536);
      this.append(confirmField);
   }

   public final void showSecurityQuestionStep() {
      // Unlike the other steps, the answer field is built before setupScreen runs and is appended
      // after the question choice group.
      this.primaryField = new TextField(LocalStrings.getLocalized(16),
                              data.getPasswordAnswer(), 50, 524288);
      setupScreen(3, true, data.getPasswordAnswer(), (short) 55, 1, true);
      ChoiceGroup cg = new ChoiceGroup(
         LocalStrings.getLocalized(189), 4);
      cg.setFitPolicy(1);
      String s = data.getPasswordQuestion();

      // ITEM_CODES holds pairs; the second entry of each pair is the label id
      for (int n = 0; n < InputForm.ITEM_CODES.length; n += 2) {
         cg.append(LocalStrings.getLocalized(InputForm.ITEM_CODES[n + 1]), null);
         // m is the choice index: with ITEM_CODES of length 6, n runs 0, 2, 4, labels come from
         // entries 1, 3, 5 and m is 0, 1, 2; the entry whose formatKey(m) equals the stored
         // question is selected.
         int m = n / 2;
         if (s != null) {
            String key = InputForm.formatKey((short) m);
            if (key.equals(s)) {
               cg.setSelectedIndex(m, true);
            }
         }
      }

      this.append(cg);
      this.append(this.primaryField);
   }

   public final void showContactStep() {
      setupScreen(4, true, data.getMobile(), (short) 55, 9, false);
      this.primaryField = this.addTextField((short) 142, data.getMobile(),
                (short) 143, 18, 524288, "IS_LATIN_DIGITS");
      this.addTextField((short) 54, data.getEmail(),
                        (short) 154, 50, 524288, null);
   }

   public final void showCaptchaStep(ImageResource captcha) {
      setupScreen(5, true, null, (short) 55, 1, false);
      if (newPictureCommand == null) {
         newPictureCommand = new MenuCommand((short) 19, (short) 151, 4, 10);
      }

      this.addCommand(newPictureCommand);
      this.addLabel((short) 22);
      this.append(captcha.toImage());
      this.primaryField = this.addTextField((short) 36, null,
          (short) 35, 10, 524288, null);
   }

   /**
    * Ignores s and maps the index n to its key, the same key the security question step compares
    * against.
    */
   protected final String formatValue(String s, int n) {
      return InputForm.formatKey((short) n);
   }

   protected final boolean isInputValid(String s) {
      boolean valid = super.isInputValid(s);
      // the password confirmation, when shown, needs at least six characters
      if (valid && (confirmField == null || confirmField.getString().length() >= 6)) {
         return true;
      }
      return false;
   }
}
