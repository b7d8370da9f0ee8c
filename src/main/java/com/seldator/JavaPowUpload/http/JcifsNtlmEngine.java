/*
 * Builds the NTLM handshake messages that HttpClient's NTLMScheme asks for. It returns a Base64
 * Type 1 negotiate message, and after the server's Base64 Type 2 challenge is decoded it returns
 * the Base64 Type 3 response built from the credentials.
 */
package com.seldator.JavaPowUpload.http;

import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM engine backed by the JCIFS message classes.
 */
public class JcifsNtlmEngine implements NTLMEngine {

  public String generateType1Msg(String domain, String workstation) {
    Type1Message t1m = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
    return Base64.encode(t1m.toByteArray());
  }

  public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
      throws NTLMEngineException {
    Type2Message t2m;
    try {
      // A malformed challenge is rethrown as NTLMEngineException, which the NTLM scheme expects.
      t2m = new Type2Message(Base64.decode(challenge));
    } catch (IOException ex) {
      throw new NTLMEngineException("Invalid Type2 message", ex);
    }
    // The JCIFS constructor takes password, domain, then username, which is not the order of this
    // method's parameters.
    Type3Message t3m = new Type3Message(t2m, password, domain, username, workstation, 0);
    return Base64.encode(t3m.toByteArray());
  }
}
