package com.teltatec.pingonemfa;

import android.content.Context;

public final class ApproveClaimAuthCodeRequest extends RegionRequest {

    /**
     * %s takes the code id, e.g. id abc gives /authenticationCodes/abc.
     */
    private static final String APPROVE_CLAIM_AUTH_CODE_REQUEST_URL_POSTFIX = "/authenticationCodes/%s";

    @com.google.gson.annotations.SerializedName("code")
    private final String code;

    @com.google.gson.annotations.SerializedName("user")
    private PingOneSimpleUserModel user;


    @com.google.gson.annotations.SerializedName("userApproval")
    private final String userApproval;

    private final String id;

    /**
     * Authentication details for claim auth code request.
     * @param context the context
     * @param region the region to communicate with
     * @param id the id of authenticationCode
     * @param code the one-time code
     * @param userId optional
     * @param userApproval the user approval value
     */
    public ApproveClaimAuthCodeRequest(final Context context,
                                       final Region region,
                                       final String id,
                                       final String code,
                                       final String userId,
                                       final String userApproval) {
        super(context, region);
        this.id = id;
        this.userApproval = userApproval;
        this.code = code;

        // When userId is null, user stays null and no user object is attached.
        if (userId != null) {
            user = new PingOneSimpleUserModel();
            setUserId(userId);
        } else {
            user = null;
        }
    }

    /**
     * Needs user to be non-null; it is called only right after user is created.
     */
    private void setUserId(final String userId) {
        this.user.setId(userId);
    }

    @Override
    public String getRequestType() {
        // The class name serves as the request type string.
        return ApproveClaimAuthCodeRequest.class.getName();
    }

    @Override
    public String getServicePostfix() {
        return String.format(APPROVE_CLAIM_AUTH_CODE_REQUEST_URL_POSTFIX, id);
    }

    /**
     * A successful response does not update the database.
     */
    @Override
    public boolean isDatabaseUpdatedOnSuccess() {
        return false;
    }
}
