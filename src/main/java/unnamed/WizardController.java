package unnamed;

import com.nokia.mid.appl.yukon.Local;

import javax.microedition.lcdui.AlertType;

/**
 * Controller for Login Name wizard. 
 * 
 */
public final class WizardController
{
    private final ScreenManager display;
    private final RegistrationData model;
    private final FormView form;
    /**
     * Index of the form on screen: 1 user name, 2 password, 3 security question, 4 contact, 5
     * captcha. The constructor starts at 0, and performRequest sets 6 after a successful
     * registration.
     */
    private byte step;
    private String[] suggestions;
    private ImageResource captcha;

    
    /**
     * Creates a new instance of WizardController
     */
    WizardController(RegistrationData model, ScreenManager display)
    {
        // Register as command handler
        this.display = display;
        // Registraton state model
        this.model = (model == null) ? new RegistrationData() : model;
        // Wizard step
        step = 0;
        // Create and register view
        this.form = new FormView(this.model);
        // From step 0 this shows the user ID form and leaves step at 1 before the form is
        // displayed.
        this.advance(false, false);
        this.display.show(form, true);

    }


    /**
     * Returns the local name state model.
     *
     * @return that model.
     */    
    public final RegistrationData getModel()
    {
        return this.model;
    }
    
    
    /**
     * Handles the given action.
     *
     * @param action the action to be handled.
     */    
    public final void onCommand(short action)
    {
        switch (action)
        {
            // Back stores the current values, drops step by two, and advance adds one again.
            // Example: from 4 (contact), step becomes 2, the security question form is shown and
            // step ends at 3.
            case 55 :
                // Go back to previous wizard step
                this.applyValues(form.getFieldValues());
                this.step -= 2;
                this.advance(false, true);
                break;
                
            case 18 :
                // Advance to next wizard step
                this.advance(true, false);
                 break;
                 
            case 19 :
                // Send the request for the current step
                this.performRequest();
                break;
                
            default:
                // Ignore other actions
                break;
        }
    }
    
    
    /**
     * Translates the error to a localized message.
     *
     * @param code the error code.
     * @param text the current text value.
     * @return that message.
     */    
    static final String localizeError(short code, String text)
    {
        String hint = null;
        // Not allowed characters
        if (code == -5)
        {
            if (text != null)
            {
        		// The hint lists characters of text outside RegistrationData.allowedRanges,
        		// separated by spaces, and replaces "%U" in the message. Only code -5 with
        		// non-null text produces one.
        		hint = ResourceUtil.joinChars(MiscUtil.collectUnmatchedChars(text, RegistrationData.allowedRanges), " ");
            }
        }

        // Find the right message for this case
        int messageId = mapCode(code);
        // mapCode above throws IllegalStateException for any code it has no case for.
        String message = LocalStrings.getLocalized(messageId);
        if (hint != null)
        {
        	// Make replacements in the localized string
            message = Local.a(message, "%U", hint);
        }
    	
    	return message;
    }
       
    
    /**
     * Sets wizard values to model.
     *
     * @param values the current values.
     */    
    private final void applyValues(String[] values)
    {
        switch (step)
        {
            case 1: // MSISDN
                {
                    this.model.setUsername(values[0]);
                }
                break;

            case 2: // username and password
                {
                    // Only the first field is stored. The second is used only for the confirmation
                    // check in advance.
                    this.model.setPassword(values[0]);
                }
                break;

            case 3: // first and last name
                {
                    this.model.setPasswordQuestion(values[0]);
                    this.model.setPasswordAnswer(values[1]);
                }
                break;
                
            case 4: // mobile and e-mail
                {
                    this.model.setMobile(values[0]);
                    this.model.setEmail(values[1]);
                }
                break;

            case 5: // captcha code
                {
                    this.model.setCaptchaId(this.captcha.name);
                    // Requires a captcha fetched by performRequest. The answer is lowercased only
                    // when stored, not when validated.
                    this.model.setCaptchaText(values[0].toLowerCase());
                }
                break;
                
            // Ignore other steps
            default:
                {
                    break;
                }
        }
    }
    
    /**
     * Maps error code to corresponding localized message id.
     *
     * @param code the error code.
     * @return that message id.
     */    
    public static final short mapCode(short code)
    {
        int messageId;
        // Any code without a case, 0 included, throws IllegalStateException, so pass only failed
        // validation codes. -15 and -6 share message 74.
        switch (code)
        {
            case -17:
                messageId = 84;
                break;

            case -16:
                messageId = 79;
                break;

            case -15:
            case -6:
                messageId = 74;
                break;

            case -14:
                messageId = 236;
                break;

            case -9:
                messageId = 66;
                break;

            case -7:
                messageId = 63;
                break;

            case -5:
                messageId = 58;
                break;

            case -4:
                messageId = 81;
                break;

            case -3:
                messageId = 86;
                break;

            case -2:
                messageId = 75;
                break;

            case -1:
                messageId = 85;
                break;
                    
            default:
                throw new IllegalStateException();
        }
    	
    	return (short)messageId;
    }
    
    
    /**
     * Advances to the next step.
     *
     * @param confirmed true if user pressed confirm key.
     * @param back true when returning from a later step.
     */    
    private final void advance(boolean confirmed, boolean back)
    {
        String error = null;
        // The initial call and back steps skip validation and storing.
        if (confirmed)
        {
            // Validate input on confirmed advances only
            String[] values = this.form.getFieldValues();
            short code = 0;
            // The given parameter text
            String parameter = null;
            switch (step)
            {
                case 0: // no validation
                    {
                        break; // ok
                    }

                case 1: // MSISDN
                    {
                        code = RegistrationData.validateUsername(values[0], false);
                        break;
                    }
                    
                case 2: // username and password
                    {
                        code = RegistrationData.validatePasswordConfirm(values[0], values[1]);
                        break;
                    }

                case 3: // last name
                    {
                        // Only the second field is validated. It also supplies the text for the -5
                        // character hint.
                        code = RegistrationData.validateDisplayName(values[1], true);
                        parameter = values[1];
                        break;
                    }
                    
                case 4: // mobile and e-mail
                    {
                        code = RegistrationData.validatePhoneNumber(values[0]);
                        String email = values[1];
                        // E-mail is optional. It is validated only when present and only after the
                        // phone number passed.
                        if(code == 0 && email != null && email.length() > 0){
                            code = RegistrationData.validateEmail(email);
                        }                        
                        break;
                    }
                case 5: // captcha code
                    code = RegistrationData.validateQuestionAnswer(this.captcha.name, values[0]);
                    break;
                    
                default:
                    break;
            }
            
            if (code == 0)
            {
                // Input is valid, make the changes on model
                this.applyValues(values);
            }
            else
            {
                // On -4 the stored password is cleared and the password form shown. step keeps its
                // value, and the error is still displayed.
                if (code == -4)
                {                
                    // Username/password pair is conflicting: clear it and
                    // show the name form again.
                    this.model.setPassword(null);
                    this.form.showPasswordStep();
                }
                // Build the error
                error = WizardController.localizeError(code, parameter);
            }
            
        }

        if (error == null)
        {
            // Input is OK, advance to the next step
            switch (step)
            {
                case 0: // 1.name
                    {
                        this.form.showUserIdStep(this.suggestions);
                        break;
                   } 
                case 1: // 2.MSISDN
                    {
                        if (back)
                        {
                            // Returning, just show the name form again
                            this.form.showPasswordStep();
                            break;
                        }
                        this.performRequest();
                        return;
                    } 
                case 2: // 3.username + password
                    {
                        // Show other complex forms
                        this.form.showSecurityQuestionStep();
                        break;
                    }     
                    
                case 3: // 4.name + number
                {
                    this.form.showContactStep();
                    break;
                }
                
                case 4: // All collected, send request!                
                {
                    this.captcha = null; // forget old captcha
                    this.performRequest();
                    return;
                }
                
                case 5: // Draft code entered, finish                
                {
                    // 6 routes performRequest to the registration branch, which steps back to 5
                    // before sending.
                    step = 6;
                    this.performRequest();
                    return;
                }
                // Ignore other values
            }
            // Reached only by cases that break. Cases that call performRequest return and leave
            // step changes to it.
            ++step;
        }
        else
        {
            display.showMessage(error, AlertType.ERROR);
        }
    }
    
    /**
     * Sends the server request that belongs to the current step and
     * updates the view with the result.
     */    
    private void performRequest()
    {
        String text;
        AccountManager client = null;
        try
        {
            // A new client is made for every request and stopped in finally on every path.
            client = Registry.createAccountClient(null);
            // Create the pending notice
            switch (step)
            {
                default:
                    {
                        text = LocalStrings.getLocalized(131);
                        break;
                    }
                    
                case 1: // MSISDN
                    {
                        text = LocalStrings.getLocalized(237);
                        break;
                    }           
                    
                case 6: // confirm done
                    {
                        text = Local.a(239, new String[] {this.model.getUsername()});
                        break;
                    }
            }
            
            display.showWithIndicator(text, (short) -1);

            if (step == 1) // Availability check only
            {
                boolean loop = false;
                try
                {
                    // Null means the name is free. Returned suggestions or an
                    // IllegalArgumentException both mean it is taken.
                    this.suggestions = client.checkUsernameAvailability(this.model.getUsername());
                }
                catch (IllegalArgumentException ae)
                {
                    loop = true;
                }
                
                if (this.suggestions != null || loop)
                {
                    // Write username conflict message
                    text = LocalStrings.getLocalized(60);
                    display.showMessage(text, AlertType.ERROR);
                    // Initial name exists, just ask for another one
                    this.form.showUserIdStep(this.suggestions);
                }
                else
                {
                    this.form.showPasswordStep();
                    // our step 2
                    ++this.step;
                    // Pending dialog
                    display.dismissTop();
                }
            }
            else if (step == 5 || step == 4) // Final registration request
            {
                // Steps 4 and 5 both fetch a new captcha sized to the form width, but only 4 also
                // advances.
                this.captcha = client.createCaptcha(form.getWidth(), -1);

                // Update "form" with the new captcha
                if (step == 4)
                {
                    ++step; //5 -> prompt code from user
                }
                this.form.showCaptchaStep(this.captcha);	        
                display.dismissTop();                                                
            }
            else if (step == 6) // Process the captcha code
            {
                // Step stays 5 during registration, and only code 0 moves it to 6.
                --step; // Do not step until succesful
                // Set to 1 when the wizard advances
                int nextStep = 0;
                AccountServiceException ae = null;
                int code = 0;
                try
                {
                    // Forced refresh
                    client.register(model, true, true);
                }
                catch (AccountServiceException se)
                {
                    // code stays 0 only when register returns normally, so ae is non-null in every
                    // other case.
                    code = se.code;
                    ae = se;
                }
                int userAction = -1;
                int message = -1;
                AlertType alertType = AlertType.ERROR;
                switch (code)
                {
                    case 0:
                    {
                        // Advance now
                        nextStep = 1;
                        message = 240;
                        alertType = AlertType.CONFIRMATION;
                        userAction = 44;
                        // Do not allow back from here on
                        display.pop();           
                        break; // go forward
                    }
                    case -1:
                    {
                        // Create new challenge
                        message = 72;
                        // Update "form" with the new captcha
                        this.captcha = client.createCaptcha(form.getWidth(), -1);
                        this.form.showCaptchaStep(this.captcha);
                        break;
                    }
                    
                    case -2:
                    {
                        // Show the pending values
                        message = 60;
                        this.suggestions = (String[])ae.detail;
                        // Failures return to the step whose input was rejected: -2 to the user
                        // name, -5 to the contact details, -9 to the password.
                        step = 1;
                        this.form.showUserIdStep(this.suggestions);        
                        break;
                    }
                    
                    case -5:
                    {
                        message = 78;
                        step = 4;
                        this.form.showContactStep();
                        break;
                    }

                    case -9:
                    {
                        message = 79;
                        step = 2;
                        this.form.showPasswordStep();
                        break;
                    }
                    
                    case -13:
                    {
                        message = 59;
                        userAction = 45;
                        break;
                    }
                    
                    default:
                    {
                        message = 88;
                        userAction = 45;
                        break;
                    }                        
                }
                String text2 = LocalStrings.getLocalized(message);
                if (nextStep != 0)
                {
                    ++step;
                }
                
                // 44 follows success, and 45 follows -13 and unknown codes. Other outcomes show a
                // plain alert.
                if (userAction >= 1)
                {
                    // Custom alert 
                    display.showAlertWithAction(text2, alertType, (short)userAction);
                }
                else
                {
                    // Alert
                    display.showMessage(text2, alertType);
                }                
            }
        }
        catch (Exception e)
        {
            // The action did not complete succesfully
            int messageId;
            // Any other exception lands here with step unchanged. 64 is for the availability
            // check, 69 for other requests.
            if (step == 1)
            {
                messageId = 64;
            }
            else
            {
                messageId = 69;
            }
			
            // Inform the user
            text = LocalStrings.getLocalized(messageId);
            display.showMessage(text, AlertType.ERROR);
        }
        finally {
            if(client != null) {
                client.stop();
            }
        }
    }
    
    
    /**
     * Returns true if the wizard has reached the captcha code step.
     *
     * @return that.
     */    
    public final boolean isDone()
    {
        // True only while step is exactly 5. The 6 left by a successful registration gives false.
        return this.step == 5;
    }
    
}
