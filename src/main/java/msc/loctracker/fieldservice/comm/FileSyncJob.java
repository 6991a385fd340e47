/*
 * Carries the settings of one file-sync job as public mutable fields with no checks. These are a
 * temp path and a destination path, on/off switches for each phase together with the names or
 * paths those phases use, host and port pairs for Wi-Fi and mobile with flags allowing mobile and
 * roaming, a job id and a list of report items. toString renders all 23 fields in declaration
 * order.
 */
package msc.loctracker.fieldservice.comm;

import java.util.ArrayList;

public final class FileSyncJob {
   public String tempDirPath;
   public String destinationPath;
   public boolean preloadMode;
   public boolean assumePreloadIsDone;
   /**
    * The value is held as a long, so sizes above Integer.MAX_VALUE fit.
    */
   public long freeSizeBufferInBytes;
   public boolean runUninstallPackagePhase;
   public String packageToUninstall;
   public boolean runFileOpsPhase;
   public boolean runDownloadsPhase;
   public boolean runRenameDestinationPhase;
   public String destinationRenameTarget;
   public boolean runSygicLicenseRetrievePhase;
   public boolean runInstallPackagePhase;
   public String installPackageName;
   public String installPackageFileName;
   public boolean allowMobile;
   public boolean allowRoaming;
   public String wifiHost;
   public int wifiPort;
   public String mobileHost;
   public int mobilePort;
   public long jobId;
   /**
    * May be null. toString then prints null; otherwise it prints ArrayList's bracketed,
    * comma-separated form.
    */
   public ArrayList<String> reportItems;

   /**
    * String fields are wrapped in single quotes and the others are not. For example, a null
    * wifiHost with port 0 gives wifiHost='null', wifiPort=0, while a null reportItems gives
    * reportItems=null.
    */
   @Override
   public String toString () {
      StringBuilder sb = new StringBuilder();
      sb.append("FileSyncJob{")
      .append("tempDirPath='").append(tempDirPath).append('\'')
      .append(", destinationPath='").append(destinationPath).append('\'')
      .append(", preloadMode=").append(preloadMode)
      .append(", assumePreloadIsDone=").append(assumePreloadIsDone)
      .append(", freeSizeBufferInBytes=").append(freeSizeBufferInBytes)
      .append(", runUninstallPackagePhase=").append(runUninstallPackagePhase)
      .append(", packageToUninstall='").append(packageToUninstall).append('\'')
      .append(", runFileOpsPhase=").append(runFileOpsPhase)
      .append(", runDownloadsPhase=").append(runDownloadsPhase)
      .append(", runRenameDestinationPhase=").append(runRenameDestinationPhase)
      .append(", destinationRenameTarget='").append(destinationRenameTarget).append('\'')
      .append(", runSygicLicenseRetrievePhase=").append(runSygicLicenseRetrievePhase)
      .append(", runInstallPackagePhase=").append(runInstallPackagePhase)
      .append(", installPackageName='").append(installPackageName).append('\'')
      .append(", installPackageFileName='").append(installPackageFileName).append('\'')
      .append(", allowMobile=").append(allowMobile)
      .append(", allowRoaming=").append(allowRoaming)
      .append(", wifiHost='").append(wifiHost).append('\'')
      .append(", wifiPort=").append(wifiPort)
      .append(", mobileHost='").append(mobileHost).append('\'')
      .append(", mobilePort=").append(mobilePort)
      .append(", jobId=").append(jobId)
      .append(", reportItems=").append(reportItems)
      .append('}');
      return sb.toString();
   }
}
