// Page object support (own code): texts read off a page, equal to a Java list or a Scala sequence of the same texts.
package com.atlassian.servicedesk.pageobjects;

import com.atlassian.pageobjects.elements.PageElement;

import java.util.ArrayList;
import java.util.Collection;

public class TextList extends ArrayList<String> {
    public TextList(Collection<String> texts) {
        super(texts);
    }

    public static TextList of(Collection<PageElement> elements) {
        TextList texts = new TextList(new ArrayList<>());
        elements.forEach(element -> texts.add(element.getText().trim()));
        return texts;
    }

    /** The text at the index, for callers that index as Scala does. */
    public String apply(int index) {
        return get(index);
    }

    public int length() {
        return size();
    }

    /** The same texts as a Scala list, for callers that compare with one. */
    public scala.collection.immutable.List<String> asScala() {
        return scala.collection.JavaConverters.asScalaBuffer(this).toList();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof scala.collection.Seq) {
            return super.equals(scala.collection.JavaConverters.seqAsJavaList((scala.collection.Seq<?>) other));
        }
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
