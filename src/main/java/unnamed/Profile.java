/*
 * Holds one user's profile details and persists them in two ways. toRecord and fromRecord go
 * through named elements, while writeState and readState stream the same thirteen values through
 * FileStore in a fixed order. Both paths cover every field, including avatarHash, which the full
 * constructor leaves null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a persistent Profile.
 * 
 */
public class Profile implements Persistable {

    public String jid;
  
    public String firstName;
  
    public String lastName;
  
    public String nickname;
  
    public String email;
  
    public String mobile;
  
    public String phone;
  
    public String webPage;
    
    public String country;
  
    public String city;
  
    public String avatarMime;
  
    /**
     * Both constructors set this, and the default one chooses true.
     */
    public boolean visible;
    
    public String avatarHash;
  
    /**
     * Starts with every string null and the profile visible.
     */
    public Profile() {
        jid = null;
        firstName = null;
        lastName = null;
        nickname = null;
        email = null;
        mobile = null;
        phone = null;
        webPage = null;
        country = null;
        city = null;
        avatarMime = null;
        visible = true;
        avatarHash = null;
    }

    /**
     * Sets every field except avatarHash, which keeps its null default.
     */
    public Profile(String jid, String firstName, String lastName,
	    String nickname, String email, String mobile, String phone,
	    String webPage, String country, String city, String avatarMime,
	    boolean visible) {
	this.jid = jid;
	this.firstName = firstName;
	this.lastName = lastName;
	this.nickname = nickname;
	this.email = email;
	this.mobile = mobile;
	this.phone = phone;
	this.webPage = webPage;
	this.country = country;
	this.city = city;
	this.avatarMime = avatarMime;
	this.visible = visible;
    }

    /**
     * Writes each field under a key, and fromRecord reads back the same keys, with the boolean
     * stored under visibility.
     */
    public final void toRecord(StructWriter writer) {
	writer.putString("jid", jid);
	writer.putString("first_name", firstName);
	writer.putString("last_name", lastName);
	writer.putString("nickname", nickname);
	writer.putString("email", email);
	writer.putString("mobile", mobile);
	writer.putString("phone", phone);
	writer.putString("web_page", webPage);
	writer.putString("country", country);
	writer.putString("city", city);
	writer.putString("avatar_mime", avatarMime);
	writer.putBoolean("visibility", visible);
	writer.putString("avatar_hash", avatarHash);
    }

    /**
     * Reads each string element by key and the visibility flag as a boolean, builds the profile,
     * then sets avatarHash, which the constructor does not take.
     */
    public static Profile fromRecord(BinaryReader reader) {
	// Each key here must match the one toRecord writes, so renaming a key in one method means
	// changing it in the other.
	String jid = reader.readElementNamed("jid").readString();
	String firstName = reader.readElementNamed("first_name").readString();
	String lastName = reader.readElementNamed("last_name").readString();
	String nickname = reader.readElementNamed("nickname").readString();
	String email = reader.readElementNamed("email").readString();
	String mobile = reader.readElementNamed("mobile").readString();
	String phone = reader.readElementNamed("phone").readString();
	String webPage = reader.readElementNamed("web_page").readString();
	String country = reader.readElementNamed("country").readString();
	String city = reader.readElementNamed("city").readString();
	String avatarMime = reader.readElementNamed("avatar_mime").readString();
	boolean visible = reader.readElementNamed("visibility").readElement();

	Profile profile = new Profile(jid, firstName, lastName, nickname,
		email, mobile, phone, webPage, country, city, avatarMime,

		visible);
	String avatarHash = reader.readElementNamed("avatar_hash").readString();
	profile.avatarHash = avatarHash;
	return profile;
    }

    /**
     * Reads in exactly the order writeState writes: eleven strings, the visibility boolean, then
     * avatarHash. Any reordering in one method must be mirrored in the other, or fields shift.
     */
    public final void readState(DataInputStream inputStream) throws IOException {
	jid = FileStore.readString(inputStream);
	firstName = FileStore.readString(inputStream);
	lastName = FileStore.readString(inputStream);
	nickname = FileStore.readString(inputStream);
	email = FileStore.readString(inputStream);
	mobile = FileStore.readString(inputStream);
	phone = FileStore.readString(inputStream);
	webPage = FileStore.readString(inputStream);
	country = FileStore.readString(inputStream);
	city = FileStore.readString(inputStream);
	avatarMime = FileStore.readString(inputStream);
	visible = inputStream.readBoolean();
	avatarHash = FileStore.readString(inputStream);
    }

    /**
     * The boolean sits between avatarMime and avatarHash, matching readState.
     */
    public final void writeState(DataOutputStream outputStream) throws IOException {
	FileStore.writeString(jid, outputStream);
	FileStore.writeString(firstName, outputStream);
	FileStore.writeString(lastName, outputStream);
	FileStore.writeString(nickname, outputStream);
	FileStore.writeString(email, outputStream);
	FileStore.writeString(mobile, outputStream);
	FileStore.writeString(phone, outputStream);
	FileStore.writeString(webPage, outputStream);
	FileStore.writeString(country, outputStream);
	FileStore.writeString(city, outputStream);
	FileStore.writeString(avatarMime, outputStream);
	outputStream.writeBoolean(visible);
	FileStore.writeString(avatarHash, outputStream);
    }
}
