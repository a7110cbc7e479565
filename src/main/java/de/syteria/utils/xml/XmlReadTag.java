/*
 * Describes one step of reading an XML stream: whether a start tag, an end tag, the end of the
 * document or an error was met, with the tag name, its attributes and the matching TelegrammTags
 * constant. Instances are made only through Build, which works out the constant from the name
 * once. The getters return a copy of the attribute map.
 */
package de.syteria.utils.xml;

import de.syteria.utils.esmobjects.Builder;

import java.util.HashMap;
import java.util.Map;

public class XmlReadTag {
    /**
     * End_TAG keeps its mixed-case spelling, so valueOf calls and switch labels must use it as
     * written.
     */
    public enum Result {
        END_DOCUMENT, TAG, End_TAG, ERROR;
    }

    public static class Build implements Builder<XmlReadTag> {
        private Result result;
        private String tagName;
        /**
         * Starts empty, so a tag built without calling attributes() reports an empty map rather
         * than null.
         */
        private Map<String, String> attributes = new HashMap<>();
        private TelegrammTags telegrammTag;

        public Build(Result result, String tagName) {
            this.result = result;
            this.tagName = tagName;
            // valueOf needs the exact constant name; an unknown name or a null tagName both throw,
            // and either case gives UNBEKANNT, e.g. "Foo" yields UNBEKANNT.
            try {
                this.telegrammTag = TelegrammTags.valueOf(tagName);
            } catch (Exception e) {
                this.telegrammTag = TelegrammTags.UNBEKANNT;
            }
        }

        public Build attributes(Map<String, String> attributes) {
            // Copied so that later changes to the caller's map do not reach the built tag.
            this.attributes = new HashMap<>(attributes);
            return this;
        }

        @Override
        public XmlReadTag build() {
            return new XmlReadTag(this);
        }
    }

    private Result result;
    private String tagName;

    private TelegrammTags telegrammTag = null;

    private Map<String, String> attributes = null;

    private XmlReadTag(Build build) {
        this.result = build.result;
        this.tagName = build.tagName;
        this.telegrammTag = build.telegrammTag;
        this.attributes = build.attributes;
    }

    public TelegrammTags getTelegrammTag() {
        return telegrammTag;
    }

    public Result getResult() {
        return result;
    }

    public String getTagName() {
        return tagName;
    }

    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    /**
     * Uses only result and tagName, matching equals; attributes and the TelegrammTags constant are
     * ignored, so two tags that differ only in attributes are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
        result = prime * result + ((tagName == null) ? 0 : tagName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }
        XmlReadTag other = (XmlReadTag) obj;
        if (result != other.result) {
            return false;
        }
        if (tagName == null) {
            if (other.tagName != null) {
                return false;
            }
        } else if (!tagName.equals(other.tagName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return result + ": " + tagName + " - Attributes: " + attributes;
    }
}
