/*
 * Stand-in for the Fyber SDK's signed network operation: every response, with its status and its
 * signature (header X-Signature), goes through validateSignature.
 */
package com.fyber.network;

import com.fyber.utils.HttpRequest;
import com.fyber.utils.SignatureHelper;
import com.fyber.utils.UrlProvider;

public abstract class SignedNetworkOperation extends NetworkOperation<Object> {
    private static final String SIGNATURE_HEADER = "X-Signature";

    private final String signatureKey;
    private final SignatureHelper signatureHelper;

    protected SignedNetworkOperation(UrlProvider urlProvider, String signatureKey,
            SignatureHelper signatureHelper) {
        super(urlProvider);
        this.signatureKey = signatureKey;
        this.signatureHelper = signatureHelper;
    }

    @Override
    protected Object parseResponse(HttpRequest httpRequest) throws Exception {
        int statusCode = httpRequest.getStatusCode();
        String signature = httpRequest.getHeader(SIGNATURE_HEADER);
        String body = httpRequest.getBody();
        return onResponseObject(validateSignature(statusCode, signature, body));
    }

    protected boolean verifySignature(String signature, String content) {
        return signatureHelper.sign(content, signatureKey).equalsIgnoreCase(signature);
    }

    protected abstract Object validateSignature(int statusCode, String expectedSignature,
            String serverResponse);

    protected abstract Object onResponseObject(Object modifiedResponse);

    protected abstract Object onResponseReceived(String responseString);
}
