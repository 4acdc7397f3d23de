package com.brivira.cfm2;

import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Purpose:</b> Handles tracking of imported keys and the information pertaining to session.</br>
 *
 */
public class AutoKeyImportInfo {

    protected static final Logger logger = LogManager.getLogger("AutoKeyImportInfo");

    // key info variables
    private LoginManager lm;
    /**
     * sid, lm and loginInstanceId are captured together at import and are compared together in
     * isSameSession. Reset them together.
     */
    private int sid;
    private Key key;
    private BriviraKey importedKey;
    /**
     * Transitions: NEW becomes IMPORTED on any import. IMPORTED becomes DELETED on delete. Any
     * state becomes CAVIUMKEY when a native key is supplied. resetKeyInfo returns to NEW.
     */
    private ImportedKeyState state = ImportedKeyState.NEW;
    private long loginInstanceId;

    public LoginManager getLoginManager() {
        return lm;
    }

    public int getSessionId() {
        return sid;
    }

    public Key getKey() {
        return key;
    }

    /**
     * set the information of the imported key
     *
     * @param key
     * @param lm
     * @param importedKey
     */
    private void setImportedKeyDetails(Key key, LoginManager lm, BriviraKey importedKey) {
        this.key = key;
        // The session id and instance id are copied now, so a later change of login in the same
        // manager is detectable.
        this.sid = lm.getSessionid();
        this.lm = lm;
        this.importedKey = importedKey;
        this.loginInstanceId = lm.getId();
        // The state is set to IMPORTED only after every field is filled. If the import throws
        // earlier, the state is left as it was.
        setKeyInfoState(ImportedKeyState.IMPORTED);
    }

    /**
     * get the state of the brivira key for which key information is used
     *
     * @return
     */
    private ImportedKeyState getKeyInfoState() {
        return state;
    }

    /**
     * set the brivira key state
     *
     * @param state
     */
    private void setKeyInfoState(ImportedKeyState state) {
        this.state = state;
    }

    /**
     * check if the import is for the same current session
     *
     * @param lm
     * @return
     */
    private boolean isSameSession(LoginManager lm) {
        // All three must match: the same manager object, the session id it had at import, and its
        // login instance id. A logout and fresh login can reuse a session id, but that changes the
        // instance id, so the imported handle is then treated as foreign.
        if (lm.equals(this.lm) && (lm.getSessionid() == this.sid) && (this.loginInstanceId == lm.getId())) {
            return true;
        }
        return false;
    }

    /**
     * This function deletes the import Key and marks the keyinfo state to DELETED
     */
    public void deleteImportedKeyOnSameSession() {
        LoginManager lm = LoginManager.getInstance();
        // Only an IMPORTED key has a handle to release. NEW, CAVIUMKEY and DELETED do nothing
        // here.
        if (this.state == ImportedKeyState.IMPORTED) {
            // A handle from another session is not deleted through the current session. It is only
            // forgotten.
            if (isSameSession(lm)) {
                try {
                    Util.deleteKey(importedKey);
                } catch (CFM2Exception e) {
                    // A failed delete is logged and swallowed, and the state still moves to
                    // DELETED.
                    logger.error("Unable to delete the imported Key");
                }
            }
            // This is reached whether or not the handle was actually deleted, so DELETED means "no
            // longer usable by us", not "confirmed removed".
            setKeyInfoState(ImportedKeyState.DELETED);
        }
    }

    /**
     * check for the provided key for the current session
     * 
     * @param k
     * @return Updated key
     */
    public Key checkAndUpdateKey(Key k) {
        LoginManager lm = LoginManager.getInstance();
        // The caller's handle is stale if it was deleted or belongs to another login. In that case
        // the original software key is imported again into the current session, replacing the
        // stored details.
        if (this.state == ImportedKeyState.DELETED || (this.state == ImportedKeyState.IMPORTED && !isSameSession(lm))) {
            try {
                return importKeytoHSM(this.getKey());
            } catch (InvalidKeyException | CFM2Exception e) {
                // Checked failures are wrapped unchecked so callers of this method need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        // NEW and CAVIUMKEY states, and an import in the same session, keep the caller's key
        // unchanged.
        return k;
    }

    /**
     * Delete token key at provider level, exception not expected whatsoever. So no try-catch needed at API use
     * level.
     * 
     */
    public void deleteImportedTokenKey() {
        try {
            // The session is not checked here, unlike deleteImportedKeyOnSameSession.
            if (getKeyInfoState() == ImportedKeyState.IMPORTED) {
                Util.deleteKey(importedKey);
            }
        } catch (CFM2Exception e) {
            logger.error("Unable to delete the token imported, but still marking it as deleted state");
        }
        // An imported key is marked DELETED even when the delete failed, so no exception ever
        // reaches the caller. Other states are left as they are.
        if (getKeyInfoState() == ImportedKeyState.IMPORTED) {
            setKeyInfoState(ImportedKeyState.DELETED);
        }
    }

    /**
     * imports provided key as a token key
     * 
     * @param key
     * @return tokenKey
     * @throws InvalidKeyException
     */
    private Key importTokenKey(Key key) throws InvalidKeyException {
        BriviraKeyGenAlgorithmParameterSpec spec = new BriviraKeyGenAlgorithmParameterSpec();
        // Token keys are made extractable and persistent, unlike importKeytoHSM, which passes no
        // spec.
        spec.setExtractable(true);
        spec.setPersistent(true);
        BriviraKey k = (BriviraKey) ImportKey.implicitImportKey(key, spec);
        LoginManager lm = LoginManager.getInstance();
        setImportedKeyDetails(key, lm, k);
        return k;
    }

    /**
     * API to import a token key of given exportable key
     * 
     * @param key
     * @return
     * @throws CFM2Exception
     * @throws InvalidKeyException
     */
    public Key importKeyAsToken(Key key) throws CFM2Exception, InvalidKeyException {
        if (key instanceof BriviraKey) {
            // Native keys already live in the HSM and are passed through without touching the
            // tracked state.
            return key;
        } else {
            if (getKeyInfoState() == ImportedKeyState.IMPORTED) {
                logger.debug("Wrap/Unwrap uses token key and can never be in Imported stateIgonring the previously imported key and importing the present key");
                // A previous import is released first, so only one imported handle is tracked at a
                // time.
                deleteImportedKeyOnSameSession();
            }
            return importTokenKey(key);
        }
    }

    /**
     * check the provided key's validity and import it if needed
     * 
     * @param key
     * @return
     * @throws CFM2Exception
     * @throws InvalidKeyException
     */
    public Key checkAndImportKey(Key key) throws CFM2Exception, InvalidKeyException {
        LoginManager lm = LoginManager.getInstance();
        Key k = key;
        if (key instanceof BriviraKey) {
            // Switching to a native key releases any earlier software key import before the state
            // becomes CAVIUMKEY.
            deleteImportedKeyOnSameSession();
            setKeyInfoState(ImportedKeyState.CAVIUMKEY);
        } else {
            if (getKeyInfoState() == ImportedKeyState.IMPORTED && isSameSession(lm)) {
                // The same key object reuses the earlier handle. Otherwise the encoded bytes must be
                // there and match exactly.
                if (key == getKey() || (key.getEncoded() != null && Arrays.equals(key.getEncoded(), getKey().getEncoded()))) {
                    logger.debug("Same Key is used in init in same session so reusing it and not importing it");
                    return this.importedKey;
                } else {
                    logger.debug("Different Key is used in init in same session,so deleting the previously imported key and importing the present key");
                    deleteImportedKeyOnSameSession();
                    return importKeytoHSM(key);
                }
            } else {
                // Any state other than IMPORTED in the same session gets a fresh import, including
                // DELETED and other-session imports.
                return importKeytoHSM(key);
            }
        }
        return k;
    }

    /**
     * reset the key information to null
     */
    public void resetKeyInfo() {
        // The handle is released while lm and importedKey are still set, since the delete needs
        // them. Clearing first would leak the imported key.
        deleteImportedKeyOnSameSession();
        this.state = ImportedKeyState.NEW;
        this.sid = 0;
        this.lm = null;
        this.key = null;
        this.importedKey = null;
        this.loginInstanceId = 0L;
    }

    /**
     * import the provided key
     * 
     * @param key
     * @return
     * @throws CFM2Exception
     * @throws InvalidKeyException
     */
    private Key importKeytoHSM(Key key) throws CFM2Exception, InvalidKeyException {
        // A null spec leaves the key attributes to ImportKey's defaults.
        Key k = ImportKey.implicitImportKey(key, null);
        LoginManager lm = LoginManager.getInstance();
        setImportedKeyDetails(key, lm, (BriviraKey) k);
        return k;
    }

    /**
     * various state of the imported key
     * 
     *
     */
    private enum ImportedKeyState {
        /**
         * The order is not used. The states are compared only by identity.
         */
        NEW, IMPORTED, CAVIUMKEY, DELETED
    }
}
