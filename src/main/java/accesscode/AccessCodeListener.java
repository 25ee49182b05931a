package accesscode;

import com.telraren.eitvcloudapi.model.AccessCode;

/**
 * Gets the access code the server accepted.
 */
public interface AccessCodeListener {

    /**
     * Receives the code only after the server has accepted it.
     */
    void setAccessCode(AccessCode accessCode);
}
