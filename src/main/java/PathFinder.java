/**
 * Finds a least-cost grid path with A* over a row-major byte map, where a cell index is x + y *
 * width and a cell is a wall when its byte is nonzero under blockMask. init must run first: it
 * stores the map, sets costs and allocates 2000-entry short arrays, so width times height must
 * stay within 2000. The costs are 10 straight, 14 diagonal, and 10 more on a change of direction.
 * findPath keeps the open list as a doubly linked list through prevNode and nextNode, sorted by g
 * plus h, and marks closed cells with gCost -1. The path it builds is then read through
 * getPathLength, getPathX and getPathY.
 */
final class PathFinder
{

    public PathFinder()
    {
        initialized = false;
    }

    /**
     * Only the map size and data are kept from the arguments; flags, the two states and stepCost
     * are not read. A blockMask of -1 makes any nonzero byte a wall.
     */
    public final void init(int mapWidth, int mapHeight, byte gridData[], int flags, int firstState, int secondState, int stepCost)
    {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        mapData = gridData;
        blockMask = -1;
        straightCost = 10;
        diagonalCost = 14;
        turnCost = 10;
        neighborCount = 8;
        parents = new short[2000];
        prevNode = new short[2000];
        nextNode = new short[2000];
        gCost = new short[2000];
        hCost = new short[2000];
        openHead = -1;
        pathResult = new short[2000];
        pathLength = -1;
        initialized = true;
    }

    public final void findPath(int startX, int startY, int mode, int targetX, int targetY)
    {
        int width = mapWidth;
        int height = mapHeight;
        int currentNode = 0;
        int prevDir = 0;
        // All six arrays are reset on each search, so a previous result is lost once findPath is
        // called again.
        for (int i = 0; i < 2000; i++)
        {
            parents[i] = -1;
            prevNode[i] = -1;
            nextNode[i] = -1;
            gCost[i] = 0;
            hCost[i] = 0;
            pathResult[i] = 0;
        }

        openHead = -1;
        // The start cell is never tested for blocking; its g stays 0 and it has no parent.
        currentNode = startX + startY * width;
        while (currentNode != -1)
        {
            removeOpen(currentNode);
            int g = gCost[currentNode];
            // Closing the node here makes every later neighbour scan skip it.
            gCost[currentNode] = -1;
            hCost[currentNode] = -1;
            int cx = currentNode % width;
            int cy = currentNode / width;
            if (cx == targetX && cy == targetY)
            {
                break;
            }
            for (int d = 0; d < neighborCount; d++)
            {
                int nx = cx + neighborOffsets[d << 1];
                int ny = cy + neighborOffsets[(d << 1) + 1];
                if (nx < 0 || nx >= width || ny < 0 || ny >= height)
                {
                    continue;
                }
                int nNode = nx + ny * width;
                if (gCost[nNode] == -1)
                {
                    continue;
                }
                int stepCost = straightCost;
                if (d >= 4)
                {
                    // diagonal moves may not cut past a blocked side cell
                    stepCost = diagonalCost;
                    // These equal cx and cy. The side cells checked are inside the map whenever
                    // the diagonal cell is, so these reads stay in range.
                    int bx = currentNode % width;
                    int by = currentNode / width;
                    int block = 0;
                    if (d == 4)
                    {
                        block = (mapData[by * mapWidth + bx - 1] & blockMask) != 0 || (mapData[(by - 1) * mapWidth + bx] & blockMask) != 0 ? 1 : 0;
                    } else
                    if (d == 5)
                    {
                        block = (mapData[by * mapWidth + bx + 1] & blockMask) != 0 || (mapData[(by - 1) * mapWidth + bx] & blockMask) != 0 ? 1 : 0;
                    } else
                    if (d == 6)
                    {
                        block = (mapData[by * mapWidth + bx - 1] & blockMask) != 0 || (mapData[(by + 1) * mapWidth + bx] & blockMask) != 0 ? 1 : 0;
                    } else
                    if (d == 7)
                    {
                        block = (mapData[by * mapWidth + bx + 1] & blockMask) != 0 || (mapData[(by + 1) * mapWidth + bx] & blockMask) != 0 ? 1 : 0;
                    }
                    if (block != 0)
                    {
                        continue;
                    }
                }
                if ((mapData[ny * mapWidth + nx] & blockMask) != 0)
                {
                    continue;
                }
                // turnCost applies when d differs from the direction used to reach the current
                // node. Example: a node reached with prevDir 0 pays 10 to continue in direction 0
                // and 20 to step in direction 3.
                int newG = g + stepCost + (prevDir != d ? turnCost : 0);
                int dx = Math.abs(nx - targetX);
                int dy = Math.abs(ny - targetY);
                int hCost;
                // Octile distance, ignoring turns: dx 3 and dy 1 give 14 * 1 + 10 * 2 = 34.
                if (neighborCount == 4)
                {
                    hCost = straightCost * (dx + dy);
                } else
                if (dx > dy)
                {
                    hCost = diagonalCost * dy + straightCost * (dx - dy);
                } else
                {
                    hCost = diagonalCost * dx + straightCost * (dy - dx);
                }
                // Both links -1 and not the head means the node is not yet open. The head test is
                // needed because a lone open node also has both links -1.
                if (prevNode[nNode] == -1 && nextNode[nNode] == -1 && openHead != nNode)
                {
                    parents[nNode] = (short)currentNode;
                    gCost[nNode] = (short)newG;
                    this.hCost[nNode] = (short)hCost;
                    insertOpen(nNode);
                    continue;
                }
                // A cheaper route relinks the node at its new sorted place. Its h stays, since h
                // depends only on the cell and target.
                if (gCost[nNode] > newG)
                {
                    parents[nNode] = (short)currentNode;
                    gCost[nNode] = (short)newG;
                    removeOpen(nNode);
                    insertOpen(nNode);
                }
            }

            // The list head is the open node with the least g plus h.
            currentNode = openHead;
            if (currentNode != -1)
            {
                int parent = parents[currentNode];
                // prevDir is the direction code from parent to the new current node, using the
                // neighborOffsets numbering. Example: x + 1 with y + 1 gives 7.
                if (currentNode % width != parent % width)
                {
                    if (currentNode % width > parent % width)
                    {
                        prevDir = currentNode / width < parent / width ? 5 : currentNode / width > parent / width ? 7 : 3;
                    } else
                    {
                        prevDir = currentNode / width < parent / width ? 4 : currentNode / width > parent / width ? 6 : 2;
                    }
                    continue;
                }
                if (currentNode / width != parent / width)
                {
                    prevDir = currentNode / width < parent / width ? 0 : 1;
                } else
                {
                    prevDir = 0;
                }
            }
        }

        // The open list emptied before the target was reached, so there is no path and
        // getPathLength returns 0.
        if (currentNode == -1)
        {
            pathLength = -1;
            return;
        }
        pathLength = 0;
        // Follows parents from target back to start, so index 0 holds the target and the last
        // index the start. Example: on width 4, start (0,0) and target (1,0) give [1, 0] and a
        // length of 2.
        for (; currentNode != -1; currentNode = parents[currentNode])
        {
            int x = currentNode % width;
            int y = currentNode / width;
            pathResult[pathLength++] = (short)(y * mapWidth + x);
        }

        pathLength--;
    }

    public final int getPathLength()
    {
        return pathLength + 1;
    }

    public final int getPathX(int index)
    {
        return pathResult[index] % mapWidth;
    }

    public final int getPathY(int index)
    {
        return pathResult[index] / mapWidth;
    }

    /**
     * Keeps ascending g plus h order, placing a node after any entries with an equal total.
     * Example: with totals 20 and 30, a 25 goes before 30 and a 30 after it.
     */
    private void insertOpen(int node)
    {
        if (openHead == -1)
        {
            openHead = node;
            return;
        }
        int totalCost = gCost[node] + hCost[node];
        for (int i = openHead; i != -1; i = nextNode[i])
        {
            if (totalCost >= gCost[i] + hCost[i])
            {
                if (nextNode[i] == -1)
                {
                    nextNode[i] = (short)node;
                    prevNode[node] = (short)i;
                    return;
                }
                continue;
            }
            if (prevNode[i] == -1)
            {
                openHead = node;
            } else
            {
                nextNode[prevNode[i]] = (short)node;
            }
            prevNode[node] = prevNode[i];
            nextNode[node] = (short)i;
            prevNode[i] = (short)node;
            return;
        }

    }

    /**
     * For a node outside the list, with both links -1 and not the head, nothing changes; findPath
     * relies on this when it removes the start node.
     */
    private void removeOpen(int node)
    {
        if (nextNode[node] != -1)
        {
            prevNode[nextNode[node]] = prevNode[node];
        }
        if (openHead == node)
        {
            openHead = nextNode[node];
        } else
        if (prevNode[node] != -1)
        {
            nextNode[prevNode[node]] = nextNode[node];
        }
        prevNode[node] = -1;
        nextNode[node] = -1;
    }

    /**
     * dx, dy pairs by direction d: 0 is (0,-1), 1 (0,1), 2 (-1,0), 3 (1,0), and 4 to 7 are the
     * diagonals (-1,-1), (1,-1), (-1,1), (1,1).
     */
    private static int neighborOffsets[] = {
        0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 
        1, -1, -1, 1, 1, 1
    };
    private short parents[];
    private short prevNode[];
    private short nextNode[];
    private short gCost[];
    private short hCost[];
    private int straightCost;
    private int diagonalCost;
    private int turnCost;
    private int neighborCount;
    private int mapWidth;
    private int mapHeight;
    private byte mapData[];
    private int blockMask;
    private short pathResult[];
    /**
     * One less than the number of stored cells, and -1 when the search found no path.
     */
    private int pathLength;
    private int openHead;
    private boolean initialized;
}
