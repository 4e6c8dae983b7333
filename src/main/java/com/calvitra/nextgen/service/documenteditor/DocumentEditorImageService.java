/*
 * Keeps the images of editor documents. An image imported from a .docx is stored (staged without a
 * document while the document does not exist yet) and referenced in the HTML by an <img> whose
 * data-image-id attribute carries its id. When a document is saved its staged images are linked to
 * it; when its content changes, images no longer referenced are deleted; for export the references
 * are replaced by inline base64 data.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocumentImage;
import com.calvitra.nextgen.repository.NextgenDocumentImageRepository;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentEditorImageService {

    /** Path prefix of the src of an <img> showing a stored image; the image id follows it. */
    public static final String IMAGE_PATH = "/nextgen/document-editors/images/";

    private static final Pattern IMAGE_SRC = Pattern.compile(Pattern.quote(IMAGE_PATH) + "(\\d+)");

    private final NextgenDocumentImageRepository nextgenDocumentImageRepository;

    /** Stores an image (docId null: staged until its document is saved) and returns its id. */
    public int storeImage(Integer docId, int workspaceId, String filename, String mimeType, byte[] data,
                          String username) {
        NextgenDocumentImage image = nextgenDocumentImageRepository.saveImage(docId, workspaceId, filename, mimeType,
                data, username);
        return image.getId();
    }

    /** The <img> reference for a stored image as written into the HTML. */
    public static String imageReference(int imageId) {
        return IMAGE_PATH + imageId;
    }

    /** Links the staged images the HTML references to the document; the HTML is returned as it is. */
    public String linkOrphanedImagesToDocument(String html, int docId, int workspaceId) {
        List<Integer> ids = imageIdsIn(html);
        if (!ids.isEmpty()) {
            nextgenDocumentImageRepository.linkImagesToDocument(ids, docId, workspaceId);
        }
        return html;
    }

    /** Deletes the document's images that the new HTML no longer references. */
    public void deleteImagesRemovedFromDocument(String html, int docId, int workspaceId) {
        nextgenDocumentImageRepository.deleteImagesRemovedFromDocument(imageIdsIn(html), docId, workspaceId);
    }

    /** The HTML with every stored-image reference replaced by the image's bytes as a data URI. */
    public String inlineImagesAsBase64(String html, int workspaceId) {
        if (StringUtils.isBlank(html) || !html.contains(IMAGE_PATH)) {
            return html;
        }
        Document document = Jsoup.parseBodyFragment(html);
        for (Element img : document.select("img[src]")) {
            Integer id = imageIdOf(img.attr("src"));
            if (id == null) {
                continue;
            }
            nextgenDocumentImageRepository.findByIdAndWorkspaceId(id, workspaceId).ifPresentOrElse(
                    image -> img.attr("src", "data:" + StringUtils.defaultIfBlank(image.getMimeType(), "image/png")
                            + ";base64," + Base64.getEncoder().encodeToString(image.getData())),
                    () -> log.warn("Image {} referenced by a document is missing in workspace {}", id, workspaceId));
        }
        document.outputSettings().prettyPrint(false);
        return document.body().html();
    }

    /** Ids of the stored images an HTML text references, in order, without repeats. */
    static List<Integer> imageIdsIn(String html) {
        if (StringUtils.isBlank(html) || !html.contains(IMAGE_PATH)) {
            return new ArrayList<>();
        }
        Set<Integer> ids = new LinkedHashSet<>();
        for (Element img : Jsoup.parseBodyFragment(html).select("img[src]")) {
            Integer id = imageIdOf(img.attr("src"));
            if (id != null) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    private static Integer imageIdOf(String src) {
        Matcher matcher = IMAGE_SRC.matcher(src == null ? "" : src);
        if (!matcher.find()) {
            return null;
        }
        try {
            return Integer.valueOf(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
