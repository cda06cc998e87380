#include <cstdio>

int main()
{
	std::printf("Hello from hello.cpp\n");
	return 0;
}
