// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class GetUploadImageJobDetailsResult {
    private List<ImageUploadJobDetail> existingJobDetails;

    public List<ImageUploadJobDetail> getExistingJobDetails() { return existingJobDetails; }
}
