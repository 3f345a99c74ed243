/*
 * Holds the fields of an account registration form and supplies static checks for them. Most
 * setters trim their input and store null for blank strings, so those getters return either null
 * or non-blank text. The validators return a short status: 0 when the value passes and a distinct
 * negative code for each kind of failure. passwordStrength scores a password by the character
 * classes it uses, and the email and hostname checks share one dot-label scanner.
 */
package unnamed;

import java.util.Date;

public final class RegistrationData {

	/**
	 * Character ranges passed to MiscUtil.matchesCharRanges by the display-name and short-text
	 * validators; that method defines how the array is read.
	 */
	public static final int[] allowedRanges = {
		' ', 0, ')', '+', 0, '.',
		'0', 0, ';', '=', '?', 0, '_', 'a', 0, '{',
		'}', 0, '~', 0xA1, 0, 0xFFFD
	};


	private String name;
	private String surname;
	private String email;
	private String city;
	private String country;
	private String password;
	private String questionId;
	private String answer;

	private String notes;
	private String username;
	private String captchaId;
	private String captchaText;
	private String gender;
	private String mobile;

	static {
		int[] nameRanges = {32, 34, 38, 39, 44, 45, 46, 65, 0, 90, 92, 95, 97, 0, 122, 161, 0, 65533};
	}


	public RegistrationData() {
	}



	
	
	
	public final String getFirstName() {
		return name;
	}

	public final void setFirstName(String name) {
		this.name = name;
	}

	public final String getLastName() {
		return surname;
	}

	public final void setLastName(String surname) {
		// Through trimToNull, "  Smith " is stored as "Smith" and "   " as null.
		this.surname = trimToNull(surname);
	}

	public final String getEmail() {
		// Lowercased on each read; the stored value keeps the case it was set with.
		return (email == null) ? null : email.toLowerCase();
	}

	public final void setEmail(String email) {
		this.email = trimToNull(email);
	}

	public final String getCity() {
		return city;
	}

	public final void setCity(String city) {
		this.city = trimToNull(city);
	}

	public final String getAddress() {
		return null;
	}

	public final String getCountry() {
		return country;
	}

	public final void setCountry(String country) {
		this.country = trimToNull(country);
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Base64 of the password's UTF-8 bytes, produced by MiscUtil.
	 */
	public final String getBase64Password() {
		return MiscUtil.base64EncodeMime(password, "UTF-8");
	}

	public final String getPasswordQuestion() {
		return questionId;
	}

	/**
	 * Accepts exactly "a1" through "a8": two characters, 'a' followed by a digit from 1 to 8.
	 * Character.digit gives -1 for a non-digit, which fails the lower bound, so "ax", "a0", "a9"
	 * and null all throw.
	 */
	public final void setPasswordQuestion(String id) {
		boolean valid = true;

		if ((id == null) || (id.length() != 2)) {
			valid = false;
		}
		else {
			char category = id.charAt(0);
			int number = Character.digit(id.charAt(1), 10);

			if ((category != 'a') || (number < 1) || (number > 8)) {
				valid = false;
			}
		}
		if (!valid) {
			throw new IllegalArgumentException("Invalid question id");
		}
		else {
			questionId = id;
		}
	}

	public final String getPasswordAnswer() {
		return answer;
	}

	public final void setPasswordAnswer(String answer) {
		this.answer = trimToNull(answer);
	}

	public final String getUsername() {
		return username;
	}

	public final void setUsername(String username) {
		this.username = trimToNull(username);
	}

	public final String getCaptchaId() {
		return captchaId;
	}

	public final void setCaptchaId(String id) {
		captchaId = id;
	}

	public final String getCaptchaText() {
		return captchaText;
	}

	public final void setCaptchaText(String text) {
		captchaText = text;
	}

	public final String getGender() {
		return gender;
	}

	/** The language part of the device locale (microedition.locale), or null. */
	public final String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		if (locale == null) {
			return null;
		}
		// For a locale such as "en-US" this yields "en"; a locale with no hyphen is returned
		// whole.
		int split = locale.indexOf('-');
		return (split == -1) ? locale : locale.substring(0, split);
	}

	public final String getNotes() {
		return notes;
	}

	public final void setNotes(String notes) {
		this.notes = notes;
	}







	public final String getBirthPlace() {
		return null;
	}

	public final String getOccupation() {
		return null;
	}

	public final Date getDateOfBirth() {
		return null;
	}

	public final String getMobile() {
		return mobile;
	}

	public final void setMobile(String mobile) {
		this.mobile = trimToNull(mobile);
	}

	public final String getPostalCode() {
		return null;
	}

	/**
	 * Trims first, then returns 0 for null or blank input, -1 below 6 characters and -2 above 18.
	 * Otherwise it adds 1 each when digits, lowercase or uppercase letters are present and 2 when
	 * any other character is present. Example: "abc123" scores 2, and "Abc12!" scores 5, the
	 * maximum.
	 */
	public static final byte passwordStrength(String password) {
		if (password != null) {
			password = password.trim();
		}

		byte strength = 0;

		if ((password == null) || (password.length() == 0)) {
			strength = 0;
		}
		else if (password.length() < 6) {
			strength = -1;
		}
		else if (password.length() > 18) {
			strength = -2;
		}
		else {
			// Weights for each character class, indexed the same way as exists: digit, lowercase,
			// uppercase, other.
			byte[] values = {1, 1, 1, 2};
			boolean[] exists = new boolean[values.length];

			for (int i = 0; i < password.length(); ++i) {
				char ch = password.charAt(i);

				if (Character.isDigit(ch)) {
					exists[0] = true;
				}
				else if (Character.isLowerCase(ch)) {
					exists[1] = true;
				}
				else if (Character.isUpperCase(ch)) {
					exists[2] = true;
				}
				else {
					// Inner spaces, punctuation and letters that are neither upper nor lower case
					// all count here.
					exists[3] = true;
				}
			}

			for (int i = 0; i < exists.length; ++i) {
				if (exists[i]) {
					strength += values[i];
				}
			}
		}
		return strength;
	}
	

	/**
	 * Returns 0 if every character is an ASCII letter, digit, '.', '-' or '_', -2 at the first
	 * other character, and -1 when the length is outside 3 to 32. matchExisting skips only the
	 * length check. username must be non-null.
	 */
	public static final short validateUsername(String username, boolean matchExisting) {
		short sts;
		int len = username.length();

		if (matchExisting || ((len >= 3) && (len <= 32))) {
			sts = 0;

			for (int i = 0; i < username.length(); ++i) {
				char ch = username.charAt(i);

				if (((ch < '0') || (ch > '9'))
					&& ((ch < 'A') || (ch > 'Z'))
					&& ((ch < 'a') || (ch > 'z'))
					&& ((ch != '.') && (ch != '-') && (ch != '_'))) {

					sts = -2;
					break;
				}
			}
		}
		else {
			sts = -1;
		}
		return sts;
	}

	/**
	 * Returns -17 for null or fewer than 3 characters, -5 for more than 50 characters or any
	 * character outside allowedRanges, and 0 otherwise. The null check comes first, so MiscUtil
	 * never receives null.
	 */
	public static final short validateDisplayName(String name, boolean matchExisting) {
		short sts;
		if ((name == null) || (name.length() < 3)) {
			sts = -17;
		}
		else if ((name.length() > 50)
			|| !MiscUtil.matchesCharRanges(name, allowedRanges)) {

			sts = -5;
		}
		else {
			sts = 0;
		}

		return sts;
	}

	/**
	 * Same shape as validateDisplayName but with a minimum of 1: -14 for null or empty, -5 for
	 * more than 50 characters or a disallowed character.
	 */
	public static final short validateShortText(String text) {
		short sts;
		if ((text == null) || (text.length() < 1)) {
			sts = -14;
		}
		else if ((text.length() > 50)
			|| !MiscUtil.matchesCharRanges(text, allowedRanges)) {

			sts = -5;
		}
		else {
			sts = 0;
		}

		return sts;
	}

	/**
	 * The answer is checked before the question, so a missing answer reports -7 even when the
	 * question is also missing.
	 */
	public static final short validateQuestionAnswer(String questionId, String answer) {
		short sts;
		if ((answer == null) || (answer.length() == 0)) {
			sts = -7;
		}
		else if (questionId == null) {
			sts = -8;
		}
		else {
			sts = 0;
		}

		return sts;
	}

	/**
	 * Returns -3 when the password is shorter than 6, -4 when confirm is null or differs, and -16
	 * if the password contains | * ` < > / or a space. The character scan runs only once both
	 * values match, and this check sets no upper length limit.
	 */
	public static final short validatePasswordConfirm(String password, String confirm) {
		short sts;
		if ((password == null) || (password.length() < 6)) {
			sts = -3;
		}
		else if ((confirm == null) || !password.equals(confirm)) {
			sts = -4;
		}
		else {
			sts = 0;

			for (int i = 0; i < password.length(); ++i) {
				char ch = password.charAt(i);

				if ((ch == '|') || (ch == '*') || (ch == '`')
					|| (ch == '<') || (ch == '>') || (ch == '/')
					|| (ch == ' ')) {

					sts = -16;
					break;
				}
			}
		}

		return sts;
	}

	/**
	 * Needs a '+' followed only by digits, 9 to 18 characters in total counting the '+'. For
	 * example, "+358401234567" (13 characters) passes, "0401234567" gives -6 and "+1234567" (8
	 * characters) gives -15.
	 */
	public static final short validatePhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return -15;
		}
		int len = phoneNumber.length();
		if ((len < 9) || (len > 18)) {
			return -15;
		}

		if (phoneNumber.charAt(0) != '+') {
			return -6;
		}
		for (int i = 1; i < len; ++i) {
			if (!Character.isDigit(phoneNumber.charAt(i))) {
				return -6;
			}
		}
		return 0;
	}

	public static final short validateEmail(String email) {
		if (email == null) {
			return -9;
		}
		int len = email.length();
		// len is reused: after the length check it holds the index of the first '@'.
		if ((len > 50) || ((len = email.indexOf('@')) == -1)) {
			return -9;
		}
		String localPart = email.substring(0, len);
		// Skips the '@'; a second '@' ends up in the domain, where the hostname rules reject it.
		String domain = email.substring(++len);

		if (!checkDotSeparated(localPart, false)
			|| !checkDotSeparated(domain, true)) {

			return -9;
		}
		return 0;
	}

	public static final boolean isValidHostname(String hostname) {
		return checkDotSeparated(hostname, true);
	}

	/**
	 * Splits value at each '.' and checks every label. Hostname labels may hold only ASCII
	 * letters, digits and '-', while local-part labels allow the wider set below. Any empty label,
	 * as in "a..b" or a trailing dot, fails. Hostnames need at least two labels and a last label
	 * of two or more characters; local parts need one label. Example: "example.com" has labels
	 * "example" and "com", a count of 2 and a last label of length 3, so it passes; "localhost"
	 * has one label and fails.
	 */
	private static final boolean checkDotSeparated(String value, boolean isHostname) {
		int len = value.length();

		if (len == 0) {
			return false;
		}
		int countDoms = 0;
		int posa = 0;
		String lastDom = null;

		while (true) {
			int posb = value.indexOf('.', posa);

			// After the last dot, the final label runs to the end of the string; on the next pass
			// posa is past the end, posb stays -1 and the loop stops.
			if (posb == -1) {
				if (posa <= value.length()) {
					posb = value.length();
				}
			}
			if (posb < 0) {
				break;
			}
			lastDom = value.substring(posa, posb);

			boolean ok;

			if (isHostname) {
				ok = true;

				if ((lastDom != null) && ((len = lastDom.length()) != 0)) {
					for (int i = 0; i < len; ++i) {
						char ch = lastDom.charAt(i);

						if ( ((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z'))
							&& ((ch < '0') || (ch > '9')) && (ch != '-')) {

							ok = false;
							break;
						}
					}
				}
				else {
					ok = false;
				}
			}
			else {
				ok = true;

				if ((lastDom != null) && ((len = lastDom.length()) != 0)) {
					for (int i = 0; i < len; ++i) {
						char ch = lastDom.charAt(i);

						// '^' to '~' covers the lowercase letters plus ^ _ ` { | } ~, and '"' to
						// '\'' covers " # $ % & '.
						if ( ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '^') && (ch <= '~'))
							|| ((ch >= '0') && (ch <= '9')) || ((ch >= '"') && (ch <= '\''))
							|| (ch == '-') || (ch == '=') || (ch == '?')
							|| (ch == '/') || (ch == '*') || (ch == '+')
							|| (ch == '!')) {

						}
						else {
							ok = false;
							break;
						}
					}
				}
				else {
					ok = false;
				}
			}

			if (!ok) {
				// Negating the count (0 stays 0) makes the minimum-count check below fail for any
				// bad label.
				countDoms = -countDoms;
				break;
			}
			++countDoms;
			posa = posb + 1;
			continue;
		}

		if ((countDoms >= (isHostname ? 2 : 1))
			&& (lastDom != null) && (!isHostname || lastDom.length() >= 2)) {

			return true;
		}
		return false;
	}





	/**
	 * Returns null for null or whitespace-only input, otherwise the trimmed string.
	 */
	private static final String trimToNull(String input) {
		if ((input != null) && ((input = input.trim()).length() == 0)) {
			input = null;
		}
		return input;
	}
}
