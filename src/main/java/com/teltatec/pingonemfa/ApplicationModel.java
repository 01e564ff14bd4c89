package com.teltatec.pingonemfa;

public final class ApplicationModel {

    /**
     * Mapped under "id", while the getter calls it applicationId.
     */
    @com.google.gson.annotations.SerializedName("id")
    private String applicationId;

    /**
     * Gets the application Id.
     * @return application Id
     */
    public String getApplicationId(){
        return applicationId;
    }
}
