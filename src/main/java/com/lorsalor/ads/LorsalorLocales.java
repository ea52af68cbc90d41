/*
 * Holds user-facing strings in French or English, chosen once in the constructor from the default
 * locale's string form. A locale whose text contains "fr" gets French, and every other locale gets
 * English. The check is case-sensitive, so fr_CA picks French while en_FR, whose country code is
 * upper case, picks English.
 */
package com.lorsalor.ads;

import java.util.Locale;

public class LorsalorLocales {

    public LorsalorLocales() {
        String lang = Locale.getDefault().toString();

        if (lang.contains("fr"))
            this.fr();
        else if (lang.contains("en"))
            this.en();
        else
            this.en();
    }

    private void fr() {
        this.ignoreAdToast = "Veuillez patienter %s %s avant de pouvoir ignorer cette publicité";
        this.ignoreAd = "Ignorer cette publicité dans %s %s";
        this.sec = "seconde";
        this.secs = "secondes";
        this.loading = "Chargement...";
        this.visitWebSite = "Visiter le site";
        this.close = "Fermer";
        this.adClickError = "Impossible d'afficher cette publicité";
        this.adRedirectError = "Impossible de vous rediriger vers cette publicité";
        this.saveImage = "Enregistrer l'image";
        this.downloadImageToGallery ="Télécharger l'image dans votre album photo?";
        this.cancel = "Annuler";
        this.ok = "Confirmer";
        this.pictures = "Images";
        this.failedToDownloadImage = "Échec du téléchargement de l'image";
    }

    private void en() {
        // ignoreAdToast and ignoreAd each take two %s slots in order, which suit a count followed
        // by sec or secs; String.format(ignoreAd, 5, secs) gives "Ignore this ad in 5 seconds".
        this.ignoreAdToast = "Please waite %s %s before you can close this ad.";
        this.ignoreAd = "Ignore this ad in %s %s";
        this.sec = "second";
        this.secs = "seconds";
        this.loading = "Loading...";
        this.visitWebSite = "Visit website";
        this.close = "Close";
        this.adClickError = "Can not display this advertising";
        this.adRedirectError = "Can not redirect you to this advertising";
        this.saveImage = "Save Image";
        this.downloadImageToGallery = "Download image to Picture gallery?";
        this.cancel = "Cancel";
        this.ok = "Ok";
        this.pictures = "Pictures";
        this.failedToDownloadImage ="Failed to download image";
    }

    /**
     * These fields are package-private and assigned only by fr() or en(), so every one is set once
     * construction finishes.
     */
    String ignoreAdToast;
    String ignoreAd;
    String sec;
    String secs;
    String loading;
    String visitWebSite;
    String close;
    String adClickError;
    String adRedirectError;
    String saveImage;
    String downloadImageToGallery;
    String cancel;
    String ok;
    String pictures;
    String failedToDownloadImage;
}
