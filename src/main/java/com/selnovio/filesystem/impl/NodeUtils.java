/*
 * Copies file and folder trees between filesystem nodes and resolves absolute paths to nodes. copy
 * validates its arguments and picks the top-level name. It then hands off either to
 * copyFolderNode, which creates the folder, renames children under the chosen policy and recurses,
 * or to copyFileNode, which streams contents into a new file. nodeForPathWithParents splits a path
 * against the provider root through PathsUtils and walks children one component at a time. The
 * same NamesGenerator is passed through every step, including file creation.
 */
package com.selnovio.filesystem.impl;

import com.selnovio.filesystem.FilesystemException;
import com.selnovio.filesystem.FilesystemUtils;
import com.selnovio.filesystem.Name;
import com.selnovio.filesystem.NamesGenerator;
import com.selnovio.filesystem.Node;
import com.selnovio.filesystem.Provider;
import com.selnovio.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NodeUtils {
    /**
     * LeaveAsIs keeps source names unchanged; GenerateUniqueNames asks the NamesGenerator for
     * replacements.
     */
    public enum SameNamesInSameFolderPolicy {
        LeaveAsIs,
        GenerateUniqueNames
    }

    /**
     * The stream is closed in finally, so it is released even when createNewFile throws. A failing
     * close is only printed, not rethrown.
     */
    private static void copyFileNode(Node node,
                                    Name resultNodeName,
                                    NamesGenerator namesGenerator,
                                    Node sourceNode) throws FilesystemException {

        InputStream fileContentsStream = null;
        try {
            fileContentsStream = sourceNode.getContentsStream();
            node.createNewFile(resultNodeName, namesGenerator, fileContentsStream);
        }
        finally {
            if (fileContentsStream != null) {
                try {
                    fileContentsStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps input order, so index i of the result names nodes.get(i); copyFolderNode depends on
     * that pairing.
     */
    public static List<Name> extractNamesFromNodes(List<Node> nodes) {
        List<Name> result = new ArrayList<Name>(nodes.size());
        for (Node node : nodes) {
            result.add(node.getName());
        }

        return result;
    }

    /**
     * Each name is removed and checked against all other entries as they currently stand,
     * including names already replaced at lower indexes. Its replacement is then put back at the
     * same index, so length and order are preserved. For [a, b], i=0 checks a against [b] and i=1
     * checks b against [a'].
     */
    private static List<Name> uniquifyNames(List<Name> sourceNames,
                                            NamesGenerator namesGenerator) {

        List<Name> result = new ArrayList<Name>(sourceNames);
        for (int i = 0; i < sourceNames.size(); ++i) {
            Name currentSource = result.get(i);
            result.remove(currentSource);
            Name newName = namesGenerator.generateAlternativeName(currentSource, result);
            result.add(i, newName);
        }

        return result;
    }

    private static List<Name> generateResultNamesAccordingToPolicy(List<Name> sourceNames,
                                                                   SameNamesInSameFolderPolicy policy,
                                                                   NamesGenerator namesGenerator) {
        switch (policy) {
        case LeaveAsIs:
            // Returns the same list instance, not a copy.
            return sourceNames;

        case GenerateUniqueNames:
            return uniquifyNames(sourceNames, namesGenerator);

        default:
            throw new IllegalArgumentException("unknown SameNamesInSameFolderPolicy");
        }
    }

    /**
     * Creates the folder by the plain name string, dropping the MIME type, then copies each child
     * under the matching result name. Subfolders recurse with the same policy and generator.
     */
    private static void copyFolderNode(Node parent,
                                       Node sourceNode,
                                       Name resultNodeName,
                                       SameNamesInSameFolderPolicy sameNamesPolicy,
                                       NamesGenerator namesGenerator) throws FilesystemException {

        if (sourceNode.isFile()) {
            throw new IllegalArgumentException("sourceNode should be folder node");
        }

        Node newNode = parent.createFolder(resultNodeName.name);
        if (newNode == null) {
            throw new IllegalStateException("we have created sourceNode, but it didn't here ?");
        }

        List<Node> children = sourceNode.getChildren();
        // Child names are made unique only among the source siblings, since the new folder was
        // just created.
        List<Name> resultNames = generateResultNamesAccordingToPolicy(
            extractNamesFromNodes(children), sameNamesPolicy, namesGenerator);

        // Guards the index pairing between children and resultNames used in the loop below.
        if (children.size() != resultNames.size()) {
            throw new IllegalStateException("resultNames has wrong length");
        }

        for (int i = 0; i < children.size(); ++i) {
            Node child = children.get(i);
            Name childResultNodeName = resultNames.get(i);
            if (child.isFolder()) {
                copyFolderNode(newNode, child, childResultNodeName, sameNamesPolicy, namesGenerator);
            }
            else {
                copyFileNode(newNode, childResultNodeName, namesGenerator, child);
            }
        }
    }

    /**
     * Entry point: targetNode must be a non-null folder, and sourceNode and namesGenerator must be
     * non-null. sameNamesPolicy is not null-checked here; it is switched on only when sourceNode
     * is a folder.
     */
    public static void copy(Node targetNode,
                            Node sourceNode,
                            SameNamesInSameFolderPolicy sameNamesPolicy,
                            NamesGenerator namesGenerator) throws FilesystemException {

        ExceptionsUtils.throwIfArgumentIsNull(targetNode, "targetNode");
        if (targetNode.isFile()) {
            throw new IllegalArgumentException("targetNode should be a folder");
        }

        ExceptionsUtils.throwIfArgumentIsNull(sourceNode, "sourceNode");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        Name resultNodeName = sourceNode.getName();
        if (sameNamesPolicy == SameNamesInSameFolderPolicy.GenerateUniqueNames) {
            // Any non-null result from getChildren counts as a clash. The alternative is generated
            // against every entry name in targetNode.
            if (targetNode.getChildren(sourceNode.getName()) != null) {
                resultNodeName = namesGenerator.generateAlternativeName(
                    sourceNode.getName(), FilesystemUtils.getFolderEntriesNames(targetNode));
            }
        }
        if (sourceNode.isFolder()) {
            copyFolderNode(targetNode, sourceNode, resultNodeName, sameNamesPolicy, namesGenerator);
        }
        else {
            copyFileNode(targetNode, resultNodeName, namesGenerator, sourceNode);
        }
    }

    /**
     * Returns the node at an absolute path, or null when any component is missing. Throws if a
     * folder holds several children with the same name.
     */
    public static Node nodeForPathWithParents(Provider provider, String path)
        throws FilesystemException {

        ExceptionsUtils.throwIfArgumentIsNull(provider, "provider");
        ExceptionsUtils.throwIfArgumentIsNull(path, "path");

        Node result = provider.getRoot();
        List<String> pathComponents = PathsUtils.getPathComponents(provider.getRootPath(), path);
        // An empty component list means the path is the root itself, so the root is returned
        // before the file check.
        if (pathComponents.size() == 0) {
            return result;
        }

        if (result.isFile()) {
            throw new IllegalStateException("Root node can't be file");
        }

        for (String pathComponent : pathComponents) {
            // Each component is looked up as a Name with an undefined MIME type.
            List<Node> nodes = result.getChildren(Name.makeWithUndefinedMimeType(pathComponent));
            if (nodes != null && nodes.size() > 1) {
                throw new IllegalArgumentException(
                    "NodeUtils.nodeForPathWithParents doesn't support filesystems which"
                    + "can have several nodes with the same name in one folder");
            }
            // A null or empty match at any level ends the walk with null instead of throwing.
            result = (nodes != null && nodes.size() > 0) ? nodes.get(0) : null;
            if (result == null) {
                return null;
            }
        }

        return result;
    }

    /**
     * node is not null-checked. Any non-null getChildren result triggers generation against the
     * names of all children of node.
     */
    public static Name generateUniqueNameIfRequired(Node node, Name name,
                                                    NamesGenerator namesGenerator)
        throws FilesystemException {

        ExceptionsUtils.throwIfArgumentIsNull(name, "name");
        ExceptionsUtils.throwIfArgumentIsNull(namesGenerator, "namesGenerator");

        return (node.getChildren(name) != null) ?
            namesGenerator.generateAlternativeName(name, extractNamesFromNodes(node.getChildren())) :
            name;
    }

    /**
     * Returns a mutable list holding just item, sized for one element.
     */
    public static <Item> List<Item> makeOneItemList(Item item) {
        List<Item> result = new ArrayList<Item>(1);
        result.add(item);

        return result;
    }
}
