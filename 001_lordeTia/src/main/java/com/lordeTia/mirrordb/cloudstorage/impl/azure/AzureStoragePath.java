/*
 * Maps file names to where they sit in the storage account, with a lakehouse prefix when the
 * configuration is Fabric and unchanged otherwise. The constructor builds the prefix once from the
 * lakehouse name and optional lakehouse directory. path prepends it and rawPath strips it again,
 * so the two undo each other. For example, with lakehouse "sales" and directory "raw",
 * path("a.csv") gives "sales.lakehouse/Files/raw/a.csv" and rawPath of that gives "a.csv".
 */
package com.lordeTia.mirrordb.cloudstorage.impl.azure;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;
import com.lordeTia.mirrordb.intermediaryFile.naming.StoragePath;

public class AzureStoragePath implements StoragePath {
    public static final String LAKEHOUSE_SUFFIX = ".lakehouse";
    private final String fileRoot;
    private final boolean isFabric;

    public AzureStoragePath(AzureStorageConfig azureStorageConfig){
        this.isFabric = azureStorageConfig.isFabric();

        if(isFabric){
            boolean isGuid = AzureSdkUtils.isGuid(azureStorageConfig.getLakehouse());
            String newFileRoot = azureStorageConfig.getLakehouse();

            // A lakehouse given as a GUID, or already ending in ".lakehouse", is used as is; a
            // plain name such as "sales" becomes "sales.lakehouse".
            if(newFileRoot != null && !isGuid && !newFileRoot.endsWith(LAKEHOUSE_SUFFIX)) {
                newFileRoot += LAKEHOUSE_SUFFIX;
            }

            // Files always go under the lakehouse's Files folder, whether or not a directory is
            // configured.
            newFileRoot += "/Files";

            String additionalDir = azureStorageConfig.getLakehouseDir();
            // An empty or null directory adds nothing; "raw" and "/raw" both end up as
            // ".../Files/raw" because the slash is added only when missing.
            if(additionalDir != null && !additionalDir.isEmpty()){
                if(!additionalDir.startsWith("/")){
                    newFileRoot += "/";
                }

                newFileRoot += additionalDir;
            }

            this.fileRoot = newFileRoot;
        }
        else{
            // Outside Fabric no prefix is used, and path and rawPath return their input.
            this.fileRoot = "";
        }
    }
    
    /* -------------------------------------------- Methods ---------------------------------- */

    @Override
    public String path(CloudPath cloudPath){
        return path(cloudPath.toString());
    }

    @Override
    public String path(String fileNameInCloud){
        if(!isFabric){
            return fileNameInCloud;
        }

        String path = fileRoot;
        // A name that already starts with "/" is appended directly, so "/a.csv" and "a.csv" give
        // the same path.
        if(fileNameInCloud != null && !fileNameInCloud.startsWith("/")){
            path += "/";
        }

        path += fileNameInCloud;

        return path;
    }

    @Override
    public String rawPath(String fileNameInCloud) {
        // Only names that start with the prefix are trimmed; other names, and all names outside
        // Fabric, come back unchanged.
        if(isFabric && fileNameInCloud.startsWith(fileRoot)){
            String rawPath = fileNameInCloud.substring(this.fileRoot.length());
            if(rawPath.startsWith("/")){
                rawPath = rawPath.substring(1);
            }

            return rawPath;
        }
        else{
            return fileNameInCloud;
        }
    }
}
